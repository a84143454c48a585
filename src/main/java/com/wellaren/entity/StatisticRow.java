/*
 * Plain holder of a row's label text and value text, with no checks.
 */
package com.wellaren.entity;

/** One labelled figure of the statistics card. */
public final class StatisticRow {
    public String label;
    public String value;
}
