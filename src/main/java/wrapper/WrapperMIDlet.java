/*
 * Starts the program named by the Wrapped-Class application property on the first startApp and
 * passes each later life cycle call to it. The static instance, set in the constructor, lets code
 * outside the MIDlet reach notifyDestroyed, platformRequest and getAppProperty through the handle
 * methods. pauseApp and destroyApp do nothing until a program has been made.
 */
package wrapper;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet named in MIDlet-1. It makes the program named by the JAD property Wrapped-Class and
 * forwards the life cycle to it.
 */
public class WrapperMIDlet extends MIDlet {

    private static WrapperMIDlet instance;
    private Wrapped wrapped;

    public WrapperMIDlet() {
        instance = this;
    }

    public static WrapperMIDlet getInstance() {
        return instance;
    }

    protected void startApp() throws MIDletStateChangeException {
        if (wrapped == null) {
            try {
                // The program is made only once, so a startApp after a pause reuses it. A missing
                // property, an unknown class or a class that is not a Wrapped makes the start fail
                // with MIDletStateChangeException.
                wrapped = (Wrapped) Class.forName(getAppProperty("Wrapped-Class")).newInstance();
            } catch (Exception e) {
                throw new MIDletStateChangeException(e.toString());
            }
        }
        wrapped.startApp();
    }

    protected void pauseApp() {
        if (wrapped != null) {
            wrapped.pauseApp();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (wrapped != null) {
            wrapped.destroyApp(unconditional);
        }
    }

    public void handleNotifyDestroyed() {
        notifyDestroyed();
    }

    public boolean handlePlatformRequest(String url) {
        try {
            // A URL the platform cannot handle gives false instead of an exception.
            return platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }

    public String handleGetAppProperty(String key) {
        return getAppProperty(key);
    }
}
