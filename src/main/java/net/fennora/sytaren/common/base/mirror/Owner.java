package net.fennora.sytaren.common.base.mirror;

/**
 * Marks what hosts a LayerManagerImpl (a root view, a FragmentLayer, the speech container); layers
 * reach it through getOwner() to ask about it, e.g. LayerAnimOwner.
 */
public interface Owner {
}
