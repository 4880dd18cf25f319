package pl.welnelix.gdynia.android.content;

/**
 * A listener that is notified when content immediately enters or exits the screen.
 */
public interface OnImmediateScreenChangeListener
{
    /**
     * Called when content has entered the screen
     */
    public void onImmediateScreenEnter();
    /**
     * Called when content has exited the screen
     */
    public void onImmediateScreenExit();
}
