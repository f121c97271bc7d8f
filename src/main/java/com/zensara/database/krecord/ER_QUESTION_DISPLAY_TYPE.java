/*
 * Package-private enum of the four ways a question can be displayed.
 */
package com.zensara.database.krecord;

enum ER_QUESTION_DISPLAY_TYPE
{
  QUESTION_DISPLAY_TYPE_ONLYDATA,   ///< 只返回数据的形式。
  QUESTION_DISPLAY_TYPE_LIST,                  ///< 列表形式
  QUESTION_DISPLAY_TYPE_DETAIL,  ///< 详细信息。
  QUESTION_DISPLAY_TYPE_STUDY,  ///< 学习模式
}
