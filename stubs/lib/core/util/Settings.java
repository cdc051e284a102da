// Stand-in for the plug-in library's settings: the builder keeps the debug flag.
package lib.core.util;

public class Settings {

    public static class Builder {
        private boolean debug;

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }
    }
}
