package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

/** A program that WrapperMIDlet starts and hands the MIDlet life cycle to. */
public interface Wrapped {

    void startApp();

    void pauseApp();

    /**
     * Whatever this throws passes through WrapperMIDlet.destroyApp to the platform.
     */
    void destroyApp(boolean unconditional) throws MIDletStateChangeException;
}
