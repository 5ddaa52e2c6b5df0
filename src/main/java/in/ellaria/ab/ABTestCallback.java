/*
 * Defines one single-method callback interface per result type. Each receives a success flag, an
 * Error that can be set even when the flag is true, and the value; the boxed variants take a value
 * that may be null.
 */
package in.ellaria.ab;

public interface ABTestCallback {
    public interface IntegerResult {

        public void result(boolean isSuccessful, Error e, int result);
    }

    public interface BooleanResult {

        public void result(boolean isSuccessful, Error e, boolean result);
    }
    public interface DoubleResult {

        public void result(boolean isSuccessful, Error e, Double result);
    }
    public interface StringResult {

        public void result(boolean isSuccessful, Error e, String result);
    }
    public interface FloatResult {

        public void result(boolean isSuccessful, Error e, Float result);
    }
    public interface LongResult {

        public void result(boolean isSuccessful, Error e, Long result);
    }
    public interface ObjectResult {

        public void result(boolean isSuccessful, Error e, Object result);
    }


}
