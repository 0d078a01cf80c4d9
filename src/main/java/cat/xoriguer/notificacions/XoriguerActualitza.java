package cat.xoriguer.notificacions;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Connector de Capacitor de les actualitzacions; la comprovació la fa {@link XoriguerObliga}. */
@CapacitorPlugin(name = "XoriguerActualitza")
public class XoriguerActualitza extends Plugin {}
