/*
 * A process-wide singleton that routes layer navigation calls to one of two LayerManagerImpl back
 * ends, one registered as car and one as phone. Almost every navigation and query method prefers
 * the car impl and falls back to the phone impl, so while a car impl is set, calls through the
 * shared methods reach the car. With neither impl set, navigation calls return silently and
 * queries return null or 0. Back presses and backToTripartitePage are the exceptions, each
 * targeting a single named impl. Impls are registered through the setters and released through the
 * release methods or onDestroy.
 */
package net.fennora.sytaren.common.base.mirror;

import android.os.Bundle;

import java.util.List;

import net.fennora.sytaren.utils.L;

public class LayerManager {
    /**
     * Either may be null; the routing methods read both without locking.
     */
    private LayerManagerImpl carImpl, phoneImpl;
    /**
     * volatile makes the double-checked creation in get() publish a fully built instance to other
     * threads.
     */
    private static volatile LayerManager instance = null;

    private LayerManager() {
    }

    /**
     * Lazily creates the one instance. The outer check skips locking once it exists, and the inner
     * check stops two threads that both saw null from creating two instances.
     */
    public static LayerManager get() {
        if (instance == null) {
            synchronized (LayerManager.class) {
                if (instance == null) {
                    instance = new LayerManager();
                }
            }
        }
        return instance;
    }

    public LayerManagerImpl getCarImpl() {
        return carImpl;
    }

    /**
     * Stores the new impl without releasing one already set; from this point the car impl is
     * preferred for all shared routing.
     */
    public void setCarImpl(LayerManagerImpl managerImpl) {
        this.carImpl = managerImpl;
        L.d("LayerManager", "setCarImpl: " + managerImpl);
    }

    public LayerManagerImpl getPhoneImpl() {
        return phoneImpl;
    }

    /**
     * Takes effect for the shared routing methods only while no car impl is set.
     */
    public void setPhoneImpl(LayerManagerImpl managerImpl) {
        this.phoneImpl = managerImpl;
    }

    /**
     * Releases and then clears the reference, so a second call, or a call with no impl set, only
     * logs.
     */
    public void releaseCarImpl() {
        L.d("LayerManager", "releaseCarImpl: mCarManagerImpl:" + carImpl);
        if (carImpl != null) {
            carImpl.release();
            carImpl = null;
        }
    }

    public void releasePhoneImpl() {
        L.d("LayerManager", "releasePhoneImpl: mPhoneManagerImpl:" + phoneImpl);
        if (phoneImpl != null) {
            phoneImpl.release();
            phoneImpl = null;
        }
    }

    /**
     * Releases car before phone; both references are null afterwards, so later calls are no-ops
     * until new impls are set.
     */
    public void onDestroy() {
        releaseCarImpl();
        releasePhoneImpl();
    }

    /**
     * Asks only the phone impl; false means either no phone impl is set or it did not consume the
     * press.
     */
    public boolean onPhoneBackPressed() {
        return phoneImpl != null && phoneImpl.onBackPressed();
    }

    /**
     * Checks only the car impl and never falls back to the phone impl, even when no car impl is
     * set.
     */
    public boolean onBackPressed() {
        return carImpl != null && carImpl.onBackPressed();
    }

    /**
     * The short overloads pass -1 as containerId and null args where none are given, then use the
     * same car-first routing.
     */
    public void add(Class<? extends Layer> layerClass, Bundle args) {
        add(layerClass, -1, args);
    }

    public void add(Layer layer, Bundle args) {
        add(layer, -1, args);
    }

    public void add(Class<? extends Layer> layerClass) {
        add(layerClass, -1, null);
    }

    public void add(Layer layer) {
        add(layer, -1, null);
    }

    public void add(Class<? extends Layer> layerClass, int containerId, Bundle args) {
        L.ps("LayerManager", "add() layerClass: " + layerClass + ", containerId:" + containerId + ", mCarManagerImpl=" + carImpl + ", mPhoneManagerImpl=" + phoneImpl);
        // The car-first choice is repeated in every routing method: with both impls set, only
        // carImpl receives the call.
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.add(layerClass, containerId, args);
    }

    public void add(Layer layer, int containerId, Bundle args) {
        L.ps("LayerManager", "add() layer: " + layer + ", containerId:" + containerId + ", mCarManagerImpl=" + carImpl + ", mPhoneManagerImpl=" + phoneImpl);
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.add(layer, containerId, args);
    }

    /**
     * Adds the layer; its setResult reaches the layer below through onLayerResult(requestCode, ...).
     */
    public void addForResult(Layer layer, int requestCode) {
        // Calls the impl's _add with container -1 and null args, whereas startForResult goes
        // through the impl's own startForResult entry.
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl._add(layer, -1, null, requestCode);
    }

    public void replace(Class<? extends Layer> layerClass, Bundle args) {
        replace(layerClass, -1, args);
    }

    public void replace(Layer layer, Bundle args) {
        replace(layer, -1, args);
    }

    public void replace(Class<? extends Layer> layerClass) {
        replace(layerClass, -1, null);
    }

    public void replace(Layer layer) {
        replace(layer, -1, null);
    }

    public void replace(Class<? extends Layer> layerClass, int containerId, Bundle args) {
        L.ps("LayerManager", "replace() layerClass: " + layerClass + ", layerClass:" + containerId + ", mCarManagerImpl=" + carImpl + ", mPhoneManagerImpl=" + phoneImpl);
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.replace(layerClass, containerId, args);
    }

    public void replace(Layer layer, int containerId, Bundle args) {
        L.ps("LayerManager", "replace() layer: " + layer + ", layerClass:" + containerId + ", mCarManagerImpl=" + carImpl + ", mPhoneManagerImpl=" + phoneImpl);
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.replace(layer, containerId, args);
    }

    public void replaceAll(Class<? extends Layer> layerClass, Bundle args) {
        replaceAll(layerClass, -1, args);
    }

    public void replaceAll(Layer layer, Bundle args) {
        replaceAll(layer, -1, args);
    }

    public void replaceAll(Class<? extends Layer> layerClass) {
        replaceAll(layerClass, -1, null);
    }

    public void replaceAll(Layer layer) {
        replaceAll(layer, -1, null);
    }

    public void replaceAll(Class<? extends Layer> layerClass, int containerId, Bundle args) {
        L.ps("LayerManager", "replaceAll() layerClass: " + layerClass + ", layerClass:" + containerId + ", mCarManagerImpl=" + carImpl + ", mPhoneManagerImpl=" + phoneImpl);
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.replaceAll(layerClass, containerId, args);
    }

    public void replaceAll(Layer layer, int containerId, Bundle args) {
        L.ps("LayerManager", "replaceAll() layer: " + layer + ", layerClass:" + containerId + ", mCarManagerImpl=" + carImpl + ", mPhoneManagerImpl=" + phoneImpl);
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.replaceAll(layer, containerId, args);
    }

    /**
     * These overloads default to container -1 and null args, and pass the request code through
     * unchanged.
     */
    public void startForResult(Class<? extends Layer> layerClass, Bundle args, int resultRequestCode) {
        startForResult(layerClass, -1, args, resultRequestCode);
    }

    public void startForResult(Layer layer, Bundle args, int resultRequestCode) {
        startForResult(layer, -1, args, resultRequestCode);
    }

    public void startForResult(Class<? extends Layer> layerClass, int resultRequestCode) {
        startForResult(layerClass, -1, null, resultRequestCode);
    }

    public void startForResult(Layer layer, int resultRequestCode) {
        startForResult(layer, -1, null, resultRequestCode);
    }

    public void startForResult(Class<? extends Layer> layerClass, int containerId, Bundle args, int resultRequestCode) {
        L.ps("LayerManager", "startForResult() layerClass: " + layerClass + ", containerId:" + containerId + ", mCarManagerImpl=" + carImpl + ", mPhoneManagerImpl=" + phoneImpl);
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.startForResult(layerClass, containerId, args, resultRequestCode);
    }

    public void startForResult(Layer layer, int containerId, Bundle args, int resultRequestCode) {
        L.ps("LayerManager", "startForResult() layer: " + layer + ", containerId:" + containerId + ", mCarManagerImpl=" + carImpl + ", mPhoneManagerImpl=" + phoneImpl);
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.startForResult(layer, containerId, args, resultRequestCode);
    }

    public void pop() {
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.pop();
    }

    /**
     * The title views' back icons call this when no back listener is set; the chosen impl decides
     * what back does.
     */
    public void pressMirrorBack() {
        L.ps("LayerManager", "pressMirrorBack: mCarManagerImpl:" + carImpl + ", mPhoneManagerImpl:" + phoneImpl);
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.pressMirrorBack();
    }

    public void popAll() {
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.popAll();
    }

    public void popTo(String tag) {
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.popTo(tag);
    }

    public void popTo(Layer layer) {
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.popTo(layer);
    }

    public void removeBackground(String tag) {
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.removeBackground(tag);
    }

    public void removeBackground(Layer layer) {
        LayerManagerImpl managerImpl = carImpl != null ? carImpl : phoneImpl;
        if (managerImpl == null) return;
        managerImpl.removeBackground(layer);
    }

    /**
     * Returns null, not an empty list, when no impl is set, so callers must check before
     * iterating.
     */
    public List<Layer> getAllLayer() {
        if (carImpl != null) return carImpl.getAllLayer();
        if (phoneImpl != null) return phoneImpl.getAllLayer();
        return null;
    }

    public Layer findLayerByTag(String tag) {
        if (carImpl != null) return carImpl.findLayerByTag(tag);
        if (phoneImpl != null) return phoneImpl.findLayerByTag(tag);
        return null;
    }

    /**
     * Returns null when no impl is set, as findLayerByTag and getTopExcludeSpeech also do.
     */
    public Layer getTop() {
        if (carImpl != null) return carImpl.getTop();
        if (phoneImpl != null) return phoneImpl.getTop();
        return null;
    }

    public Layer getTopExcludeSpeech() {
        if (carImpl != null) return carImpl.getTopExcludeSpeech();
        if (phoneImpl != null) return phoneImpl.getTopExcludeSpeech();
        return null;
    }

    /**
     * Returns 0 when no impl is set.
     */
    public int getLayerCount() {
        if (carImpl != null) return carImpl.getLayerCount();
        if (phoneImpl != null) return phoneImpl.getLayerCount();
        return 0;
    }

    /**
     * Phone impl only; it does nothing when only a car impl is set.
     */
    public void backToTripartitePage() {
        if (phoneImpl != null) phoneImpl.backToTripartitePage();
    }
}
