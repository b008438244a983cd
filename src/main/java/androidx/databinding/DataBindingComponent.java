package androidx.databinding;

/**
 * The interface that data binding generates for an app; this app's layouts declare no binding
 * adapters, so it has no methods.
 */
public interface DataBindingComponent {}
