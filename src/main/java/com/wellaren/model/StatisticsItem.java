package com.wellaren.model;

/** One labelled statistic, its value already formatted. */
public class StatisticsItem {
    public String label;
    public String value;
}
