/*
 * Keeps one static LanguageFile, opened from a URL by open and read in numbered parts by
 * fetchItem. open runs before fetchItem, since the field starts null. Failures in opening or
 * closing are rethrown as a checked Exception with an "errorCode: N,info: ..." message, code 1 for
 * open and 0 for close, without the methods declaring it.
 */
package unnamed;

import java.io.IOException;

public final class SessionFacade {
    private static LanguageFile languageFile;
    private static String sourceUrl = "";

    public static TemplateBuilder fetchItem(int numberToSeek) {
        TemplateBuilder template;
        try {
            // An IOException from reading the part becomes a null result for the caller.
            template = languageFile.loadSubFile(numberToSeek);
        } catch (IOException ignored) {
            template = null;
        }
        return template;
    }

    public static void open(String url) {
        // An already loaded language file is closed before being replaced.
        if (languageFile != null && languageFile.isLoaded()) close();
        SessionFacade.sourceUrl = url;
        try {
            languageFile = new LanguageFile();
            languageFile.open(sourceUrl);
        } catch (Exception e) {
            throw sneakyThrow(new Exception(new StringBuffer()
                    .append("errorCode: ").append(1)
                    .append(",info: ").append(e.getMessage()).toString()));
        }
        // The file is closed right after a successful open. If opening fails, the rethrow leaves
        // the method before this line.
        close();
    }

    private static void close() {
        try {
            languageFile.close();
        } catch (Exception e) {
            throw sneakyThrow(new Exception(new StringBuffer()
                    .append("errorCode: ").append(0)
                    .append(",info: ").append(e.getMessage()).toString()));
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type lets callers write "throw sneakyThrow(...)" so the compiler
        // treats that path as ended; the method itself never returns.
        throw (T) thrown;
    }
}
