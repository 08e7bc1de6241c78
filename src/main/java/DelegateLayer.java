public final class DelegateLayer extends ButtonPanel {
    public ButtonPanel delegate;

    public DelegateLayer(ButtonPanel layer) {
        super(2);
        delegate = layer;
    }

    public final boolean accepts(Drawable owner, int x, int y) {
        super.accepts(owner, x, y);
        // The own accepts result is discarded; the delegate's answer is returned, with the
        // delegate as owner.
        return delegate.accepts(delegate, x, y);
    }
}
