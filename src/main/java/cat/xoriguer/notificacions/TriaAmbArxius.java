package cat.xoriguer.notificacions;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/** WebChromeClient de la WebView: els camps de fitxer de la pàgina obren el selector del sistema. */
public class TriaAmbArxius extends BridgeWebChromeClient {

    public TriaAmbArxius(Bridge bridge) {
        super(bridge);
    }
}
