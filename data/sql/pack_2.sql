-- pack_2.rdb (attached as krDb_2): 小学英语词汇 (ref_id = the dictionary record)
CREATE TABLE books (id INTEGER PRIMARY KEY, _id TEXT, text TEXT);
CREATE TABLE krecords (id INTEGER PRIMARY KEY, _id TEXT, ref_id TEXT DEFAULT '', qtype INTEGER DEFAULT 0,
  question TEXT DEFAULT '', answer TEXT DEFAULT '', notes TEXT DEFAULT '', notes1 TEXT DEFAULT '',
  bkiid INTEGER DEFAULT 1, ord INTEGER DEFAULT 0);

INSERT INTO books (id,_id,text) VALUES (1,'5e0a1c00b000000000000002',NULL);
INSERT INTO krecords (id,_id,ref_id,qtype,question,answer,notes,notes1,bkiid,ord) VALUES
  (1,'5e0a1c00c200000000000001','5e0a1c00c100000000000003',0,'apple','n. 苹果','<div id="notes_samples"><ul><li><p>I eat an apple every day.</p><p>我每天吃一个苹果。</p></li></ul></div>','ˈæpl',1,1),
  (2,'5e0a1c00c200000000000002','5e0a1c00c100000000000006',0,'book','n. 书 v. 预订','<div id="notes_samples"><ul><li><p>This is my English book.</p><p>这是我的英语书。</p></li></ul></div>','bʊk',1,2),
  (3,'5e0a1c00c200000000000003','5e0a1c00c100000000000007',0,'cat','n. 猫','<div id="notes_samples"><ul><li><p>The cat is sleeping.</p><p>猫在睡觉。</p></li></ul></div>','kæt',1,3),
  (4,'5e0a1c00c200000000000004','5e0a1c00c100000000000012',0,'dog','n. 狗','<div id="notes_samples"><ul><li><p>My dog likes to run.</p><p>我的狗喜欢跑。</p></li></ul></div>','dɒɡ',1,4),
  (5,'5e0a1c00c200000000000005','5e0a1c00c100000000000014',0,'egg','n. 蛋；鸡蛋','<div id="notes_samples"><ul><li><p>She has an egg for breakfast.</p><p>她早餐吃一个鸡蛋。</p></li></ul></div>','eɡ',1,5),
  (6,'5e0a1c00c200000000000006','5e0a1c00c100000000000016',0,'fish','n. 鱼 v. 钓鱼','<div id="notes_samples"><ul><li><p>Fish live in water.</p><p>鱼生活在水里。</p></li></ul></div>','fɪʃ',1,6);
