package pl.welnelix.gdynia.android.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<ContentLifecycleDelegateFactory>} implementation which uses Dagger's default  
 * constructor injection to create instances.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory>{

  /**
   * Creates a new binding to a new instance of {@code ContentLifecycleDelegateFactory}.
   */
  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    // The trailing true marks the binding as a singleton, matching the @Singleton annotation on
    // the factory.
    super("pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegateFactory", "members/pl.welnelix.gdynia.android.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  /**
   * Returns a new instance of {@code ContentLifecycleDelegateFactory}.
   *
   * @return A new instance of {@code ContentLifecycleDelegateFactory}.
   */
  @Override
  public ContentLifecycleDelegateFactory get() {
    // Uses the no-argument constructor; the factory has no injected fields or dependencies.
    return new ContentLifecycleDelegateFactory();
  }
}
