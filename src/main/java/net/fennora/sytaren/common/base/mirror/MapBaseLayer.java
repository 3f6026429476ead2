/*
 * Places every layer that extends it in the mirror map container by returning that id from
 * containerId.
 */
package net.fennora.sytaren.common.base.mirror;

import net.fennora.sytaren.common.R;

public abstract class MapBaseLayer extends BaseLayer {

    /*
     * 资源区域
     * */
    @Override
    public int containerId() {
        return R.id.mirror_map_container;
    }
}
