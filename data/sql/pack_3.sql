-- pack_3.rdb (attached as krDb_3): 初中英语词汇 (ref_id = the dictionary record)
CREATE TABLE books (id INTEGER PRIMARY KEY, _id TEXT, text TEXT);
CREATE TABLE krecords (id INTEGER PRIMARY KEY, _id TEXT, ref_id TEXT DEFAULT '', qtype INTEGER DEFAULT 0,
  question TEXT DEFAULT '', answer TEXT DEFAULT '', notes TEXT DEFAULT '', notes1 TEXT DEFAULT '',
  bkiid INTEGER DEFAULT 1, ord INTEGER DEFAULT 0);

INSERT INTO books (id,_id,text) VALUES (1,'5e0a1c00b000000000000003',NULL);
INSERT INTO krecords (id,_id,ref_id,qtype,question,answer,notes,notes1,bkiid,ord) VALUES
  (1,'5e0a1c00c300000000000001','5e0a1c00c100000000000020',0,'garden','n. 花园','<div id="notes_samples"><ul><li><p>There are many flowers in the garden.</p><p>花园里有许多花。</p></li></ul></div>','ˈɡɑːdn',1,1),
  (2,'5e0a1c00c300000000000002','5e0a1c00c100000000000021',0,'happy','adj. 快乐的；幸福的','<div id="notes_samples"><ul><li><p>I am happy to see you.</p><p>见到你我很高兴。</p></li></ul></div>','ˈhæpi',1,2),
  (3,'5e0a1c00c300000000000003','5e0a1c00c100000000000023',0,'island','n. 岛','<div id="notes_samples"><ul><li><p>They live on a small island.</p><p>他们住在一个小岛上。</p></li></ul></div>','ˈaɪlənd',1,3),
  (4,'5e0a1c00c300000000000004','5e0a1c00c100000000000024',0,'journey','n. 旅行；旅程','<div id="notes_samples"><ul><li><p>The journey took three hours.</p><p>这趟旅程花了三个小时。</p></li></ul></div>','ˈdʒɜːni',1,4),
  (5,'5e0a1c00c300000000000005','5e0a1c00c100000000000025',0,'kitchen','n. 厨房','<div id="notes_samples"><ul><li><p>Mother is cooking in the kitchen.</p><p>妈妈在厨房做饭。</p></li></ul></div>','ˈkɪtʃɪn',1,5),
  (6,'5e0a1c00c300000000000006','5e0a1c00c100000000000026',0,'library','n. 图书馆','<div id="notes_samples"><ul><li><p>I borrow books from the library.</p><p>我从图书馆借书。</p></li></ul></div>','ˈlaɪbrəri',1,6);
