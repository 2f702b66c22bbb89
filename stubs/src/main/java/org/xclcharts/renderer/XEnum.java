package org.xclcharts.renderer;

/**
 * Stand-in for XCL-Charts' XEnum (a library no registry serves): the chart options the app sets.
 */
public class XEnum {
    /**
     * Where a slice's label is drawn.
     */
    public enum SliceLabelStyle {
        INSIDE
    }
}
