-- pack_4.rdb (attached as krDb_4): 高中英语词汇 (ref_id = the dictionary record)
CREATE TABLE books (id INTEGER PRIMARY KEY, _id TEXT, text TEXT);
CREATE TABLE krecords (id INTEGER PRIMARY KEY, _id TEXT, ref_id TEXT DEFAULT '', qtype INTEGER DEFAULT 0,
  question TEXT DEFAULT '', answer TEXT DEFAULT '', notes TEXT DEFAULT '', notes1 TEXT DEFAULT '',
  bkiid INTEGER DEFAULT 1, ord INTEGER DEFAULT 0);

INSERT INTO books (id,_id,text) VALUES (1,'5e0a1c00b000000000000004',NULL);
INSERT INTO krecords (id,_id,ref_id,qtype,question,answer,notes,notes1,bkiid,ord) VALUES
  (1,'5e0a1c00c400000000000001','5e0a1c00c100000000000002',0,'ability','n. 能力；才能','<div id="notes_samples"><ul><li><p>She has the ability to solve problems.</p><p>她有解决问题的能力。</p></li></ul></div>','əˈbɪləti',1,1),
  (2,'5e0a1c00c400000000000002','5e0a1c00c100000000000004',0,'balance','n. 平衡；余额 v. 使平衡','<div id="notes_samples"><ul><li><p>Keep your balance on the bike.</p><p>骑车时要保持平衡。</p></li></ul></div>','ˈbæləns',1,2),
  (3,'5e0a1c00c400000000000003','5e0a1c00c100000000000009',0,'culture','n. 文化','<div id="notes_samples"><ul><li><p>We should learn about other cultures.</p><p>我们应该了解其他文化。</p></li></ul></div>','ˈkʌltʃə',1,3),
  (4,'5e0a1c00c400000000000004','5e0a1c00c100000000000010',0,'describe','v. 描述；形容','<div id="notes_samples"><ul><li><p>Can you describe the man?</p><p>你能描述一下那个人吗？</p></li></ul></div>','dɪˈskraɪb',1,4),
  (5,'5e0a1c00c400000000000005','5e0a1c00c100000000000013',0,'efficient','adj. 效率高的；有能力的','<div id="notes_samples"><ul><li><p>This machine is very efficient.</p><p>这台机器效率很高。</p></li></ul></div>','ɪˈfɪʃnt',1,5),
  (6,'5e0a1c00c400000000000006','5e0a1c00c100000000000019',0,'frequent','adj. 频繁的；经常的','<div id="notes_samples"><ul><li><p>He is a frequent visitor here.</p><p>他是这里的常客。</p></li></ul></div>','ˈfriːkwənt',1,6);
