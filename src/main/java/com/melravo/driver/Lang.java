/*
 * Translates fixed UI strings, whose source text is the Simplified Chinese key, into English or
 * Spanish according to one process-wide language code. The static initializer fills a map that
 * pairs each exact Chinese key with an English and a Spanish translation. t reads the current code
 * and returns either the source itself or one of that pair. normalize reduces any language tag to
 * one of the three supported codes or to empty, and use and deviceDefault build on it to switch or
 * choose the code. CODES and NAMES are parallel arrays, and index finds the current code's
 * position in them.
 */
package com.melravo.driver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Small fixed UI translator. */
final class Lang {
    /**
     * Supported codes in display order. Each entry must match exactly what normalize returns,
     * because index and t compare with equals, and position i pairs with NAMES[i].
     */
    static final String[] CODES = {"zh-Hans", "en", "es"};
    /**
     * Labels for the codes in CODES, matched by position. Adding a language means adding to both
     * arrays at the same index.
     */
    static final String[] NAMES = {"\u7b80\u4f53\u4e2d\u6587", "English", "Espa\u00f1ol"};
    /**
     * Translation table: the key is the exact Chinese source string and the value is {English,
     * Spanish}. Lookup uses equals, so whitespace and punctuation in the key, including leading
     * newlines or trailing spaces, must match the caller's string exactly.
     */
    private static final Map<String, String[]> T = new HashMap<>();
    /**
     * Current language, shared by every caller. It starts as zh-Hans, and within this class only
     * use writes it, always with a non-empty value from normalize, so it stays one of CODES.
     */
    static String code = "zh-Hans";

    /**
     * Adds one row, and t relies on the column order English then Spanish. HashMap.put replaces an
     * existing row, so a key registered twice keeps only its last translations.
     */
    private static void p(String zh, String en, String es) { T.put(zh, new String[]{en, es}); }

    static {
        // Rows are registered once when the class initializes, before any method can read T.
        // Strings not listed here come back from t untranslated in every language.
        p("Seraph \u5de5\u4f5c\u53f0","Nimbus Workbench","Nimbus Trabajo");
        p("\u77e5\u9053\u4e86","OK","Entendido");
        p("\u5237\u65b0","Refresh","Actualizar");
        p("\u91cd\u65b0\u52a0\u8f7d\u5de5\u4f5c\u53f0\uff1f","Reload the workbench?","\u00bfRecargar el \u00e1rea de trabajo?");
        p("\u8bf7\u5148\u4fdd\u5b58\u6b63\u5728\u586b\u5199\u7684\u5185\u5bb9\uff1b\u5df2\u4e0a\u4f20\u8bb0\u5f55\u4e0d\u4f1a\u4e22\u5931\u3002","Save what you are typing first. Uploaded records will not be lost.","Guarde primero lo que est\u00e1 escribiendo. Los registros subidos no se pierden.");
        p("\u8fd4\u56de","Back","Volver");
        p("\u91cd\u65b0\u52a0\u8f7d","Reload","Recargar");
        p("\u66f4\u591a","More","M\u00e1s");
        p("\u65e7\u7248\u6709\u5f85\u6838\u5bf9\u63d0\u4ea4\u6216\u672a\u4e0a\u4f20\u7167\u7247\uff0c\u8bf7\u5148\u5904\u7406\uff0c\u518d\u8fdb\u5165\u65b0\u7248\u3002","The old version has a submission to verify or photos not uploaded. Handle them before using the new version.","La versi\u00f3n anterior tiene un env\u00edo por verificar o fotos sin subir. Resu\u00e9lvalo antes de usar la nueva versi\u00f3n.");
        p("\u4fdd\u7559\u65e7\u7248\u672a\u5b8c\u6210\u5185\u5bb9","Keep unfinished old-version work","Conservar trabajo pendiente de la versi\u00f3n anterior");
        p("\u8bf7\u4f7f\u7528\u539f\u8d26\u53f7\u8fdb\u5165\u201c\u6211\u7684\u201d\uff0c\u6838\u5bf9\u4e0a\u6b21\u63d0\u4ea4\u3001\u4e0a\u4f20\u6216\u6062\u590d\u7167\u7247\u8349\u7a3f\u3002\u5b8c\u6210\u540e\u6309\u624b\u673a\u8fd4\u56de\u952e\u56de\u5230\u65b0\u7248\u3002\u4e0d\u4f1a\u81ea\u52a8\u5220\u9664\u6216\u91cd\u590d\u63d0\u4ea4\u3002","Sign in with the same account, open \u201cMe\u201d, verify the last submission and upload or restore photo drafts. Then press Back to return to the new version. Nothing is deleted or submitted twice.","Entre con la misma cuenta, abra \u201cYo\u201d, verifique el \u00faltimo env\u00edo y suba o recupere los borradores de fotos. Luego pulse Atr\u00e1s para volver a la nueva versi\u00f3n. Nada se borra ni se env\u00eda dos veces.");
        p("\u5904\u7406\u65e7\u7248\u5185\u5bb9","Handle old work","Resolver trabajo anterior");
        p("\u7a0d\u540e\u5904\u7406","Later","M\u00e1s tarde");
        p("\u5de5\u4f5c\u53f0","Workbench","\u00c1rea de trabajo");
        p("\u68c0\u67e5\u5b89\u5353\u66f4\u65b0","Check for Android update","Buscar actualizaci\u00f3n de Android");
        p("\u4fdd\u5b58 / \u6253\u5370\u5f53\u524d\u9875\u9762","Save / print this page","Guardar / imprimir esta p\u00e1gina");
        p("\u5904\u7406\u65e7\u7248\u672a\u5b8c\u6210\u5185\u5bb9","Handle unfinished old-version work","Resolver trabajo pendiente anterior");
        p("\u624b\u673a\u6743\u9650\u8bbe\u7f6e","Phone permission settings","Permisos del tel\u00e9fono");
        p("\u6ca1\u6709\u65e7\u7248\u5f85\u6838\u5bf9\u63d0\u4ea4\u6216\u7167\u7247\u8349\u7a3f\u3002","No old-version submissions or photo drafts to handle.","No hay env\u00edos ni borradores de fotos anteriores pendientes.");
        p("\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u70b9\u5237\u65b0\u3002\u5df2\u4e0a\u4f20\u8bb0\u5f55\u4fdd\u7559\u5728\u670d\u52a1\u5668\u3002","Can't connect right now. Check your network and tap Refresh. Uploaded records stay on the server.","No hay conexi\u00f3n. Revise la red y pulse Actualizar. Los registros subidos siguen en el servidor.");
        // This key ends with an opening parenthesis and the next one begins with the closing one.
        // Each half is looked up separately, so text joined between them is not part of any key
        // and is not translated.
        p("\u670d\u52a1\u5668\u6682\u65f6\u4e0d\u53ef\u7528\uff08","Server temporarily unavailable (","Servidor no disponible temporalmente (");
        p("\uff09\u3002\u8bf7\u7a0d\u540e\u5237\u65b0\uff0c\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u3002","). Refresh later or contact your admin.","). Actualice m\u00e1s tarde o contacte al administrador.");
        p("\u670d\u52a1\u5668\u5b89\u5168\u8bc1\u4e66\u9a8c\u8bc1\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u68c0\u67e5\u8bc1\u4e66\uff1b\u8fde\u63a5\u5df2\u505c\u6b62\u3002","The server security certificate failed verification. The connection was stopped; contact your admin.","Fall\u00f3 la verificaci\u00f3n del certificado del servidor. Se detuvo la conexi\u00f3n; contacte al administrador.");
        p("\u65e0\u6cd5\u6253\u5f00\u62cd\u7167\u6216\u76f8\u518c\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u53ef\u7528\u5e94\u7528\u540e\u91cd\u8bd5\u3002","Can't open the camera or gallery. Check the apps on your phone and try again.","No se puede abrir la c\u00e1mara o la galer\u00eda. Revise las apps del tel\u00e9fono e intente de nuevo.");
        p("\u6b64\u4e0b\u8f7d\u94fe\u63a5\u6682\u4e0d\u652f\u6301\uff0c\u8bf7\u4f7f\u7528\u5de5\u4f5c\u53f0\u4e2d\u7684\u6587\u4ef6\u5165\u53e3\u3002","This download link isn't supported. Use the file buttons in the workbench.","Este enlace de descarga no es compatible. Use los botones de archivos del \u00e1rea de trabajo.");
        p("\u624b\u673a\u6ca1\u6709\u53ef\u6253\u5f00\u6b64\u94fe\u63a5\u7684\u5e94\u7528\u3002","No app on this phone can open this link.","Ninguna app del tel\u00e9fono puede abrir este enlace.");
        p("\u7167\u7247","Photo","Foto");
        p("\u6587\u4ef6\u5df2\u4fdd\u5b58\u3002","File saved.","Archivo guardado.");
        p("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002","Save failed. Please try again.","No se pudo guardar. Intente de nuevo.");
        p("\u65e0\u6cd5\u4fdd\u5b58\u672c\u673a\u6587\u4ef6","Can't save the file on this phone","No se puede guardar el archivo en el tel\u00e9fono");
        p("\u6587\u4ef6\u8fc7\u5927","File is too large","Archivo demasiado grande");
        p("\u6b63\u5728\u8bfb\u53d6\u6587\u4ef6\u2026","Reading file\u2026","Leyendo archivo\u2026");
        p("\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25\uff08","Couldn't read the file (","No se pudo leer el archivo (");
        p("\uff09\uff0c\u8bf7\u5237\u65b0\u6216\u91cd\u65b0\u767b\u5f55\u3002","). Refresh or sign in again.","). Actualice o vuelva a iniciar sesi\u00f3n.");
        p("\u65e0\u6cd5\u4e0b\u8f7d\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002","Download failed. Check your network and try again.","Fall\u00f3 la descarga. Revise la red e intente de nuevo.");
        p("\u5bfc\u51fa\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u3002","Export didn't finish. Please try again.","La exportaci\u00f3n no termin\u00f3. Intente de nuevo.");
        p("\u5bfc\u51fa\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u70b9\u51fb\u4e0b\u8f7d\u3002","Export failed. Tap download again.","Fall\u00f3 la exportaci\u00f3n. Pulse descargar de nuevo.");
        p("\u6587\u4ef6\u5df2\u8bfb\u53d6","File ready","Archivo listo");
        p("\u4fdd\u5b58\u5230\u624b\u673a","Save to phone","Guardar en el tel\u00e9fono");
        p("\u9884\u89c8 / \u6253\u5370","Preview / print","Vista previa / imprimir");
        p("\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6\u4fdd\u5b58\u7a97\u53e3\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u6587\u4ef6\u7ba1\u7406\u5668\u3002","Can't open the save window. Check your phone's file manager.","No se puede abrir la ventana de guardado. Revise el administrador de archivos.");
        p("\u8d26\u5355\u9884\u89c8","Bill preview","Vista previa de factura");
        p("\u6253\u5370 / \u4fdd\u5b58 PDF","Print / save PDF","Imprimir / guardar PDF");
        p("Seraph \u7ef4\u4fee\u8d26\u5355","Nimbus repair bill","Factura de reparaci\u00f3n Nimbus");
        p("\u5173\u95ed","Close","Cerrar");
        p("\u65e0\u6cd5\u9884\u89c8\uff0c\u53ef\u5148\u4fdd\u5b58\u6587\u4ef6\u5230\u624b\u673a\u3002","Can't preview. Save the file to your phone first.","No hay vista previa. Guarde primero el archivo en el tel\u00e9fono.");
        p("Seraph \u6587\u4ef6","Nimbus file","Archivo Nimbus");
        p("\u65e0\u6cd5\u8bfb\u53d6 PDF","Can't read the PDF","No se puede leer el PDF");
        p("\u79bb\u5f00\u5de5\u4f5c\u53f0\uff1f","Leave the workbench?","\u00bfSalir del \u00e1rea de trabajo?");
        p("\u8bf7\u5148\u4fdd\u5b58\u672a\u63d0\u4ea4\u7684\u5185\u5bb9\u3002","Save anything you haven't submitted first.","Guarde primero lo que no haya enviado.");
        p("\u7ee7\u7eed\u4f7f\u7528","Stay","Seguir aqu\u00ed");
        p("\u79bb\u5f00","Leave","Salir");
        p("\u672a\u77e5","Unknown","Desconocida");
        p("\u6b63\u5728\u68c0\u67e5\u66f4\u65b0\u2026","Checking for updates\u2026","Buscando actualizaciones\u2026");
        p("\u670d\u52a1\u5668\u5c1a\u672a\u914d\u7f6e\u66f4\u65b0\u4fe1\u606f\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5b89\u88c5\u66f4\u65b0\u5305\u3002","The server has no update info yet. Ask your admin for the install package.","El servidor a\u00fan no tiene informaci\u00f3n de actualizaci\u00f3n. Pida el paquete al administrador.");
        p("\u66f4\u65b0\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002","Update service unavailable. Try again later.","Servicio de actualizaci\u00f3n no disponible. Intente m\u00e1s tarde.");
        p("\u66f4\u65b0\u4fe1\u606f\u683c\u5f0f\u5f02\u5e38","Update info is malformed","Informaci\u00f3n de actualizaci\u00f3n con formato incorrecto");
        p("\u66f4\u65b0\u4fe1\u606f\u65e0\u6548\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002","Update info is invalid. Contact your admin.","Informaci\u00f3n de actualizaci\u00f3n no v\u00e1lida. Contacte al administrador.");
        p("\u65e0\u6cd5\u68c0\u67e5\u66f4\u65b0\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002","Can't check for updates. Check your network and try again.","No se pueden buscar actualizaciones. Revise la red e intente de nuevo.");
        p("\u68c0\u67e5\u66f4\u65b0","Check for updates","Buscar actualizaciones");
        // The key and both translations keep a trailing space, so text appended after the
        // translated prefix stays separated in every language.
        p("\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c ","You have the latest version ","Ya tiene la versi\u00f3n m\u00e1s reciente ");
        p("\u53d1\u73b0\u65b0\u7248\u672c","New version available","Nueva versi\u00f3n disponible");
        p("\u6b64\u7248\u672c\u9700\u8981\u66f4\u9ad8\u7684\u5b89\u5353\u7cfb\u7edf\uff0c\u5f53\u524d\u7248\u672c\u4ecd\u53ef\u4f7f\u7528\u3002","This version needs a newer Android. You can keep using the current version.","Esta versi\u00f3n requiere un Android m\u00e1s reciente. Puede seguir usando la actual.");
        p("\u53d1\u73b0\u65b0\u7248\u672c ","New version ","Nueva versi\u00f3n ");
        p("\u529f\u80fd\u6539\u8fdb\u4e0e\u95ee\u9898\u4fee\u590d","Improvements and fixes","Mejoras y correcciones");
        // The key starts with two newlines, and a caller must pass them as part of the string for
        // the lookup to match. The translations keep them, so spacing is the same in each
        // language.
        p("\n\n\u70b9\u51fb\u540e\u4f7f\u7528\u6d4f\u89c8\u5668\u4e0b\u8f7d APK\uff0c\u4e0b\u8f7d\u5b8c\u6210\u540e\u6253\u5f00\u5e76\u786e\u8ba4\u5b89\u88c5\u3002\u76f4\u63a5\u8986\u76d6\u5b89\u88c5\uff0c\u65e0\u9700\u5378\u8f7d\u65e7\u7248\u3002","\n\nTap to download the APK in your browser, then open it and confirm install. It installs over the current app; no need to uninstall.","\n\nPulse para descargar el APK en el navegador, \u00e1bralo y confirme la instalaci\u00f3n. Se instala sobre la app actual; no hace falta desinstalar.");
        p("\u7a0d\u540e","Later","M\u00e1s tarde");
        p("\u4e0b\u8f7d\u66f4\u65b0","Download update","Descargar actualizaci\u00f3n");
        p("\u672a\u627e\u5230\u6d4f\u89c8\u5668\uff0c\u8bf7\u5728\u6d4f\u89c8\u5668\u8bbf\u95ee erp.driver-updates.example/download.html \u4e0b\u8f7d\u3002","No browser found. Open erp.driver-updates.example/download.html in a browser to download.","No se encontr\u00f3 navegador. Abra erp.driver-updates.example/download.html para descargar.");
        p("\u66f4\u65b0\u4fe1\u606f\u65e0\u6548\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002","Update info is invalid. Try again later.","Informaci\u00f3n de actualizaci\u00f3n no v\u00e1lida. Intente m\u00e1s tarde.");
        p("\u786e\u5b9a","OK","Aceptar");
        p("\u8d26\u53f7\u8bbe\u7f6e","Account settings","Configuraci\u00f3n de cuenta");
        p("\u8bf7\u5148\u767b\u5f55\u5de5\u4f5c\u53f0\u3002","Sign in to the workbench first.","Primero inicie sesi\u00f3n en el \u00e1rea de trabajo.");
        p("\u9875\u9762\u5df2\u81ea\u52a8\u91cd\u65b0\u6253\u5f00\uff0c\u8bf7\u6838\u5bf9\u672a\u4fdd\u5b58\u7684\u5185\u5bb9\u3002","The page was reopened automatically. Check anything you had not saved.","La p\u00e1gina se volvi\u00f3 a abrir autom\u00e1ticamente. Revise lo que no hab\u00eda guardado.");
        // Same text in all three columns, so the label looks identical whatever the current code.
        p("\u8bed\u8a00 / Language / Idioma","\u8bed\u8a00 / Language / Idioma","\u8bed\u8a00 / Language / Idioma");
        p("\u7248\u672c","Version","Versi\u00f3n");
    }

    /**
     * Maps any language tag or code to one supported code by its prefix, ignoring case and
     * surrounding whitespace. Null and unsupported input give an empty string. For example, "
     * ES-mx " becomes es, zh-Hant-TW becomes zh-Hans, and fr-FR becomes empty.
     */
    static String normalize(String value) {
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (raw.startsWith("zh")) return "zh-Hans";
        if (raw.startsWith("es")) return "es";
        if (raw.startsWith("en")) return "en";
        // Empty is the value callers test for rejected input, and both use and deviceDefault check
        // isEmpty.
        return "";
    }

    /**
     * Chooses a starting language from the device locale's tag. For example, en-GB gives en, and
     * de-DE falls back to en because normalize returns empty.
     */
    static String deviceDefault() {
        String lang = normalize(Locale.getDefault().toLanguageTag());
        return lang.isEmpty() ? "en" : lang;
    }

    /**
     * Switches the current language and returns true only when code actually changed. Input that
     * normalizes to empty, or to the code already in use, leaves code untouched and returns false.
     * For example, use("es-ES") while code is es returns false.
     */
    static boolean use(String value) {
        String next = normalize(value);
        if (next.isEmpty() || next.equals(code)) return false;
        code = next;
        return true;
    }

    /**
     * Returns the position of the current code in CODES, which is also its label's position in
     * NAMES, by a linear search over the three entries.
     */
    static int index() {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        // Falls back to 0, the zh-Hans entry, if code holds something not in CODES.
        return 0;
    }

    /**
     * Returns the display text for a source string in the current language. For zh-Hans the source
     * is returned without touching T. Otherwise a row is looked up, and column 1 is used for es
     * while column 0 is used for any other code. A source with no row comes back unchanged, and a
     * null source gives null.
     */
    static String t(String source) {
        if ("zh-Hans".equals(code)) return source;
        String[] row = T.get(source);
        return row == null ? source : row["es".equals(code) ? 1 : 0];
    }

    /**
     * Reports whether a source string has a row in T, regardless of the current code. This is
     * exact-key membership, so a string with extra spaces reports false.
     */
    static boolean has(String source) { return T.containsKey(source); }
}
