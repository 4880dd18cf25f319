/*
 * A piece of content exposes its lifecycle delegate, the View that displays it, a layer-type
 * switch and a memory estimate.
 */
package pl.welnelix.gdynia.android.content;

import android.view.View;

import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;

public interface IContent
{
    IContentLifecycle getLifecycleDelegate();

    View getView();

    boolean setLayerType(int layer);

    int getMemoryEstimate(IContentLifecycle.LifecycleState containerLifecycleState);
}
