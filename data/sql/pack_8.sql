-- pack_8.rdb (attached as krDb_8): 旅游英语词汇, listed in books.rdb but not bundled; served by the stub (ref_id = own _id: not in the dictionary)
CREATE TABLE books (id INTEGER PRIMARY KEY, _id TEXT, text TEXT);
CREATE TABLE krecords (id INTEGER PRIMARY KEY, _id TEXT, ref_id TEXT DEFAULT '', qtype INTEGER DEFAULT 0,
  question TEXT DEFAULT '', answer TEXT DEFAULT '', notes TEXT DEFAULT '', notes1 TEXT DEFAULT '',
  bkiid INTEGER DEFAULT 1, ord INTEGER DEFAULT 0);

INSERT INTO books (id,_id,text) VALUES (1,'5e0a1c00b000000000000008',NULL);
INSERT INTO krecords (id,_id,ref_id,qtype,question,answer,notes,notes1,bkiid,ord) VALUES
  (1,'5e0a1c00c800000000000001','5e0a1c00c800000000000001',0,'airport','n. 机场','<div id="notes_samples"><ul><li><p>We arrived at the airport early.</p><p>我们很早就到了机场。</p></li></ul></div>','ˈeəpɔːt',1,1),
  (2,'5e0a1c00c800000000000002','5e0a1c00c800000000000002',0,'hotel','n. 旅馆；酒店','<div id="notes_samples"><ul><li><p>We stayed at a hotel by the sea.</p><p>我们住在海边的一家酒店。</p></li></ul></div>','həʊˈtel',1,2),
  (3,'5e0a1c00c800000000000003','5e0a1c00c800000000000003',0,'luggage','n. 行李','<div id="notes_samples"><ul><li><p>How much luggage do you have?</p><p>你有多少行李？</p></li></ul></div>','ˈlʌɡɪdʒ',1,3),
  (4,'5e0a1c00c800000000000004','5e0a1c00c800000000000004',0,'map','n. 地图','<div id="notes_samples"><ul><li><p>Let''s look at the map.</p><p>我们看看地图吧。</p></li></ul></div>','mæp',1,4),
  (5,'5e0a1c00c800000000000005','5e0a1c00c800000000000005',0,'passport','n. 护照','<div id="notes_samples"><ul><li><p>Don''t forget your passport.</p><p>别忘了带护照。</p></li></ul></div>','ˈpɑːspɔːt',1,5),
  (6,'5e0a1c00c800000000000006','5e0a1c00c800000000000006',0,'ticket','n. 票；入场券','<div id="notes_samples"><ul><li><p>I bought a train ticket.</p><p>我买了一张火车票。</p></li></ul></div>','ˈtɪkɪt',1,6);
