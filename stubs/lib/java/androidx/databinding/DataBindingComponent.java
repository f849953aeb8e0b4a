// Stand-in for androidx.databinding.DataBindingComponent (data-binding runtime, not served by any
// registry). The app's bindings only pass it through: they bind no adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
