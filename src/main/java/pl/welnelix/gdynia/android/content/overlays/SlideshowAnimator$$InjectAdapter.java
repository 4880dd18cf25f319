/*
 * Dagger binding that fills the injected AnimatorSetFactory field of SlideshowAnimator. attach
 * looks up the factory binding through the linker. getDependencies reports it as a
 * members-injection dependency. injectMembers copies the resolved value into the field, so attach
 * has to run before injectMembers.
 */
package pl.welnelix.gdynia.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

// Injection adapters for dependencies.
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {
  private Binding<AnimatorSetFactory> _animatorSetFactory;

  public SlideshowAnimator$$InjectAdapter() {
    super(null, "members/pl.welnelix.gdynia.android.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
  }

  @Override
  public void attach(Linker linker) {
    _animatorSetFactory = (Binding<AnimatorSetFactory>)linker.requestBinding("pl.welnelix.gdynia.android.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_animatorSetFactory);
  }

  @Override
  public void injectMembers(SlideshowAnimator object) {
    // Writes straight into the package-visible field, which SlideshowAnimator's constructor reads
    // right after calling inject.
    object._animatorSetFactory = _animatorSetFactory.get();
  }
}
