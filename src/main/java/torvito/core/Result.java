package torvito.core;

import com.moo.bucks.R;

/**
 * Outcome of a background task or request: no error means success, with its data.
 */
public class Result {

    private final Error error;
    private final Object data;

    public Result(Error error) {
        this(error, null);
    }

    public Result(Error error, Object data) {
        this.error = error;
        this.data = data;
    }

    /**
     * Success means only that the error is null. The data may still be null.
     */
    public boolean isSuccess() {
        return error == null;
    }

    public Object getData() {
        return data;
    }

    /**
     * A CUSTOM error carries its message as data; the others use the app's strings.
     */
    public String getErrorMessage() {
        if (error == Error.CUSTOM) {
            // For a CUSTOM error, data must be a String or null, or this cast throws.
            return (String) data;
        }
        return getErrorMessage(error);
    }

    public static String getErrorMessage(Error error) {
        // A successful result has no message.
        if (error == null) {
            return null;
        }
        switch (error) {
            case OFFLINE:
                return App.getContext().getString(R.string.error_offline);
            case NETWORK:
                return App.getContext().getString(R.string.error_network);
            case DATA:
                return App.getContext().getString(R.string.error_data);
        }
        // CUSTOM has no app string, so this static method returns null for it.
        return null;
    }
}
