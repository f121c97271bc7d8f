package com.zensara.controller.dataSync;

//不同候同步的数据类型
public enum SyncType {
	/**
	 * Declaration order gives each value its ordinal.
	 */
	SYNC_INVALID,	//非法输入
	SYNC_ALL,
	SYNC_BOOK,		//同步课程树
	SYNC_PACKS,		//同步全部课程包
	SYNC_PACK,		//同步某个课程包
	SYNC_APPS,		//同步应用
	SYNC_MEMS,		//同步掌握
	SYNC_USERINFO,	//同步用户信息
	SYNC_KRECORDS,	//同步单词内容
	SYNC_KRECORD,	//同步某个单词
	SYNC_MEMS_NOTE,
	SYNC_USER_FAV,
	SYNC_USER_USEDBOOK,
}
