public final class DelegateLayer extends ButtonPanel {
    public ButtonPanel delegate;

    public DelegateLayer(ButtonPanel layer) {
        super(2);
        delegate = layer;
    }

    public final boolean acceptInput(Drawable owner, int x, int y) {
        super.acceptInput(owner, x, y);
        // The own acceptInput result is discarded; the delegate's answer is returned, with the
        // delegate as owner.
        return delegate.acceptInput(delegate, x, y);
    }
}
