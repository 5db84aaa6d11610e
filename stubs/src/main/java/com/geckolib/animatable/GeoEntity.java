// Stand-in for GeckoLib 5: an animated entity.
package com.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
}
