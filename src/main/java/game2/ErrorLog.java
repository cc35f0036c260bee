package game2;

public final class ErrorLog {

    public static void log(String message) {
        System.out.println(message);
    }

    public static void log(Throwable t) {
        System.out.println(t.toString());
    }

    public static void logException(Throwable t) {
        t.printStackTrace();
    }

    // Reports a broken expectation; the caller handles the failure itself
    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            log("Assertion failed: " + message);
        }
    }
}
