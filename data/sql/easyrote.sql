-- easyrote.rdb: the main database (R.raw.easyrote). Tables used unqualified live here; it must
-- hold no table named mems, last_sync or allmemstats (those resolve to the attached userDb).
CREATE TABLE easyrote (id INTEGER PRIMARY KEY, _id TEXT DEFAULT '', er_id INTEGER DEFAULT 0,
  name TEXT DEFAULT '', kbiid INTEGER DEFAULT 0, app_key TEXT DEFAULT '', bkid TEXT DEFAULT '',
  bookapp_id TEXT DEFAULT '', version INTEGER DEFAULT 1, ts INTEGER DEFAULT 0);
CREATE TABLE kbases (id INTEGER PRIMARY KEY, iid INTEGER, _id TEXT DEFAULT '', name TEXT DEFAULT '',
  type INTEGER DEFAULT 1, has_guide INTEGER DEFAULT 0, pronounced INTEGER DEFAULT 0,
  read_aided INTEGER DEFAULT 0, dict_bkid TEXT, lang_code TEXT DEFAULT '', voice_pkiid INTEGER DEFAULT 0,
  rel_kbiid INTEGER DEFAULT 0, settings TEXT DEFAULT '{}', ts INTEGER DEFAULT 0);
CREATE TABLE estvocabbooks (id INTEGER PRIMARY KEY, _id TEXT DEFAULT '', kbiid INTEGER,
  book1_id TEXT, book2_id TEXT, book3_id TEXT, book4_id TEXT, ts INTEGER DEFAULT 0);
CREATE TABLE hardranks (id INTEGER PRIMARY KEY, _id TEXT DEFAULT '', rank INTEGER DEFAULT 0,
  name TEXT DEFAULT '', hours INTEGER DEFAULT 1, ts INTEGER DEFAULT 0);
CREATE TABLE groups (id INTEGER PRIMARY KEY, name TEXT DEFAULT '');
CREATE TABLE vip_indexes (id INTEGER PRIMARY KEY, grade INTEGER DEFAULT 0, name TEXT DEFAULT '');
CREATE TABLE bookapps (id INTEGER PRIMARY KEY, _id TEXT, parent_id TEXT DEFAULT '0', name TEXT DEFAULT '',
  type INTEGER DEFAULT 0, ord INTEGER DEFAULT 0, shortcut INTEGER DEFAULT 0,
  session_count INTEGER DEFAULT 0, ts INTEGER DEFAULT 0);
CREATE TABLE bookapp_books (id INTEGER PRIMARY KEY, bookapp_id TEXT, bkid TEXT, ord INTEGER DEFAULT 0);

-- er_id = pref client_id (preferences.xml); bookapp_id '0' = the root of the app tree;
-- bkid = the default book (小学英语词汇).
INSERT INTO easyrote (id,_id,er_id,name,kbiid,app_key,bkid,bookapp_id,version,ts) VALUES
  (1,'5e0a1c00e000000000000001',1,'易记单词',1,'er','5e0a1c00b000000000000002','0',1,1577836800);

-- kbase 1: English vocabulary (type 1, pronounced 1, lang en); dict_bkid = book 1 (英汉词典);
-- voice_pkiid 38 = the base voice pack (pack_kbase_1_voices.*). settings: review_schemes in
-- seconds per level (index = userprefs.review_pattern - 1 if > 0), downgrade_schemes (levels taken
-- off on failure, index = review_pattern), one view scheme per level -1..15, ranks covering 1..15.
INSERT INTO kbases (id,iid,_id,name,type,has_guide,pronounced,read_aided,dict_bkid,lang_code,voice_pkiid,rel_kbiid,settings,ts) VALUES
  (1,1,'5e0a1c00a000000000000001','英语',1,0,1,0,'5e0a1c00b000000000000001','en',38,0,
  '{"answer_prefixes":["n.","v.","adj.","adv."],"review_schemes":[[0,300,1800,43200,86400,172800,345600,604800,1296000,2592000,5184000,7776000,15552000,31104000,62208000],[0,120,900,14400,43200,86400,172800,345600,691200,1296000,2592000,5184000,7776000,15552000,31104000]],"downgrade_schemes":[[1,1,1,2,2,3,3,4,4,5,5,6,6,7,7],[1,1,2,2,3,3,4,4,5,5,6,6,7,7,8],[1,2,2,3,3,4,4,5,5,6,6,7,7,8,8]],"target_view_schemes":{"-1":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"0":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"1":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"2":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"3":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"4":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"5":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"6":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"7":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"8":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"9":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"10":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"11":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"12":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"13":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"14":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false},"15":{"question":1,"answer":0,"notes":0,"notes1":1,"choice_question":false}},"ranks":[{"rank":1,"name":"学习中","levels":[1,2,3,4,5,6,7]},{"rank":3,"name":"熟悉","levels":[8,9]},{"rank":4,"name":"掌握","levels":[10,11,12,13,14]},{"rank":5,"name":"已完成","levels":[15]}]}',1577836800);

-- evaluation books of kbase 1, easy to hard (book3 also gives choice distractors)
INSERT INTO estvocabbooks (id,_id,kbiid,book1_id,book2_id,book3_id,book4_id,ts) VALUES
  (1,'5e0a1c009000000000000001',1,'5e0a1c00b000000000000002','5e0a1c00b000000000000003',
  '5e0a1c00b000000000000004','5e0a1c00b000000000000005',1577836800);

-- hours per minor step of each rank (5 steps a rank)
INSERT INTO hardranks (id,_id,rank,name,hours,ts) VALUES
  (1,'5e0a1c008000000000000001',1,'初级',4,1577836800),
  (2,'5e0a1c008000000000000002',2,'中级',8,1577836800),
  (3,'5e0a1c008000000000000003',3,'高级',16,1577836800);

INSERT INTO groups (id,name) VALUES (1,'管理员'),(2,'编辑'),(3,'用户'),(4,'未激活');
INSERT INTO vip_indexes (id,grade,name) VALUES (1,0,'普通用户'),(2,1,'VIP会员');

-- app tree: a folder under the root '0' with one app listing the four graded books, and a
-- second app at the root with the picture book. Icons: bookapp_<_id>.png (R.raw.apps).
INSERT INTO bookapps (id,_id,parent_id,name,type,ord,shortcut,session_count,ts) VALUES
  (1,'5e0a1c00d000000000000001','0','英语词汇',1,1,0,0,1577836800),
  (2,'5e0a1c00d000000000000002','5e0a1c00d000000000000001','分级词汇',0,1,1,0,1577836800),
  (3,'5e0a1c00d000000000000003','0','看图识词',0,2,0,0,1577836800);
INSERT INTO bookapp_books (id,bookapp_id,bkid,ord) VALUES
  (1,'5e0a1c00d000000000000002','5e0a1c00b000000000000002',1),
  (2,'5e0a1c00d000000000000002','5e0a1c00b000000000000003',2),
  (3,'5e0a1c00d000000000000002','5e0a1c00b000000000000004',3),
  (4,'5e0a1c00d000000000000002','5e0a1c00b000000000000005',4),
  (5,'5e0a1c00d000000000000003','5e0a1c00b000000000000006',1);
