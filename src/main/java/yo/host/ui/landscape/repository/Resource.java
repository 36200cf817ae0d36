/*
 * Wraps loaded data together with a loading, success or error state. Instances come only from the
 * Factory methods, and the is* getters test the stored state code.
 */
package yo.host.ui.landscape.repository;

public final class Resource<D> {
    public static final Factory Companion = new Factory();
    /**
     * 0 means success, 1 loading and 2 error, as set by the Factory.
     */
    private int state;
    private D data;

    public static final class Factory {
        private Factory() {
        }

        public final <D> Resource<D> loading() {
            return new Resource<>(1, null, null);
        }

        /**
         * Success is the only state that carries data. Loading and error both leave getData
         * returning null.
         */
        public final <D> Resource<D> success(D data) {
            return new Resource<>(0, data, null);
        }

        public final <D> Resource<D> error(String message) {
            return new Resource<>(2, null, message);
        }
    }

    private Resource(int state, D data, String message) {
        this.state = state;
        this.data = data;
    }

    public final D getData() {
        return this.data;
    }

    public final boolean isError() {
        return this.state == 2;
    }

    public final boolean isSuccess() {
        return this.state == 0;
    }

    public final boolean isLoading() {
        return this.state == 1;
    }
}
