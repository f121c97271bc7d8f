/*
 * Read side shared by the book and kbase statistics: bar count, total and bar map.
 */
package com.zensara.model.statistic;

import com.zensara.database.mems.RankCountInfo;

import java.util.Map;

public interface StatisticModel {
    public int getRankCount();

    public int getTotal();

    public Map<Integer, RankCountInfo> getRankInfos();
}
