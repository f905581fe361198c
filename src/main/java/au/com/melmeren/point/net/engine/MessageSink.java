package au.com.melmeren.point.net.engine;

public interface MessageSink {
    void log(String message, boolean verbose, boolean toFirebase);

    abstract class DefaultImpls {
        // Fills in omitted arguments (true) according to the mask bits
        public static void log$default(MessageSink sink, String message, boolean verbose, boolean toFirebase, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: log");
            }
            // Bit 2 defaults verbose to true and bit 4 defaults toFirebase to true; e.g. a mask of
            // 6 logs with both true.
            sink.log(message, (mask & 2) != 0 ? true : verbose, (mask & 4) != 0 ? true : toFirebase);
        }
    }
}
