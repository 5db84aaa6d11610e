// Stand-in for GeckoLib 5: an animated block entity.
package com.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
}
