/*
 * Package-private enum of seven question kinds: plain, picture, fill-blank, choice, recite,
 * blank-choice and exam-review variants.
 */
package com.zensara.database.krecord;

enum ER_QUESTION_TYPE
{
  QUESTION_TYPE_NORMAL,            ///< 普通
  QUESTION_TYPE_PICTURE,            ///< 图片
  QUESTION_TYPE_FILL_BLANK,                 ///< 填空。
  QUESTION_TYPE_CHOICE,                        ///< 选择。
  QUESTION_TYPE_RECITE,          ///< 跟读。
  QUESTION_TYPE_BLANK_CHOICE,            ///< 填空的选择模式
  QUESTION_TYPE_EXAM_CHOICE,            ///< 高考复习模式
}
