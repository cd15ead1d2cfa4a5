package com.ixrilio.atc.bean;

/**
 * The chart component as the host program sees it; IttChart implements it. Its package is
 * also where the chart's own resources (the watermark) are looked up.
 */
public interface ChartInterface {
}
