-- pack_6.rdb (attached as krDb_6): 看图识词, picture records (qtype 1); notes1 lists the pictures "<subId>(<w>x<h>)"
CREATE TABLE books (id INTEGER PRIMARY KEY, _id TEXT, text TEXT);
CREATE TABLE krecords (id INTEGER PRIMARY KEY, _id TEXT, ref_id TEXT DEFAULT '', qtype INTEGER DEFAULT 0,
  question TEXT DEFAULT '', answer TEXT DEFAULT '', notes TEXT DEFAULT '', notes1 TEXT DEFAULT '',
  bkiid INTEGER DEFAULT 1, ord INTEGER DEFAULT 0);

INSERT INTO books (id,_id,text) VALUES (1,'5e0a1c00b000000000000006',NULL);
INSERT INTO krecords (id,_id,ref_id,qtype,question,answer,notes,notes1,bkiid,ord) VALUES
  (1,'5e0a1c00c600000000000001','5e0a1c00c100000000000032',1,'sun','sun<br>太阳','<div id="notes_samples"><ul><li><p>The sun rises in the east.</p><p>太阳从东方升起。</p></li></ul></div>','1(64x48),2(64x48)',1,1),
  (2,'5e0a1c00c600000000000002','5e0a1c00c100000000000027',1,'moon','moon<br>月亮','<div id="notes_samples"><ul><li><p>The moon is bright tonight.</p><p>今晚月亮很亮。</p></li></ul></div>','1(64x48)',1,2),
  (3,'5e0a1c00c600000000000003','5e0a1c00c100000000000031',1,'star','star<br>星星；明星','<div id="notes_samples"><ul><li><p>I can see a star in the sky.</p><p>我能看见天上的一颗星星。</p></li></ul></div>','1(64x48)',1,3),
  (4,'5e0a1c00c600000000000004','5e0a1c00c100000000000033',1,'tree','tree<br>树','<div id="notes_samples"><ul><li><p>There is a big tree near my house.</p><p>我家附近有一棵大树。</p></li></ul></div>','1(64x48)',1,4),
  (5,'5e0a1c00c600000000000005','5e0a1c00c100000000000017',1,'flower','flower<br>花','<div id="notes_samples"><ul><li><p>This flower smells sweet.</p><p>这朵花闻起来很香。</p></li></ul></div>','1(64x48)',1,5),
  (6,'5e0a1c00c600000000000006','5e0a1c00c100000000000022',1,'house','house<br>房子；住宅','<div id="notes_samples"><ul><li><p>They live in a white house.</p><p>他们住在一座白房子里。</p></li></ul></div>','1(64x48)',1,6);
