/*
 * Copies a Fence's id, name, application id, geometry and description into a new FenceInfo,
 * returning null when the fence is null.
 */
package au.com.melmeren.point.net.engine.util;

import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.point.net.engine.FenceInfo;

public abstract class FenceInfoConverter {

    public static FenceInfo toFenceInfo(Fence fence) {
        if(fence == null) return null;

        return new FenceInfo(
                fence.getId(),
                fence.getName(),
                fence.getApplicationId(),
                fence.getGeometry(),
                fence.getDescription()
        );
    }

}
