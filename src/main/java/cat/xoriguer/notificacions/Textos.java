package cat.xoriguer.notificacions;

import android.content.Context;

/** Textos de l'app: el text, escrit en català, amb {0}, {1}… substituïts pels arguments. */
final class Textos {

    private Textos() {}

    static String t(Context ctx, String text, Object... args) {
        for (int i = 0; i < args.length; i++) text = text.replace("{" + i + "}", String.valueOf(args[i]));
        return text;
    }
}
