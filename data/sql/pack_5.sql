-- pack_5.rdb (attached as krDb_5): 大学英语四级词汇 (ref_id = the dictionary record)
CREATE TABLE books (id INTEGER PRIMARY KEY, _id TEXT, text TEXT);
CREATE TABLE krecords (id INTEGER PRIMARY KEY, _id TEXT, ref_id TEXT DEFAULT '', qtype INTEGER DEFAULT 0,
  question TEXT DEFAULT '', answer TEXT DEFAULT '', notes TEXT DEFAULT '', notes1 TEXT DEFAULT '',
  bkiid INTEGER DEFAULT 1, ord INTEGER DEFAULT 0);

INSERT INTO books (id,_id,text) VALUES (1,'5e0a1c00b000000000000005',NULL);
INSERT INTO krecords (id,_id,ref_id,qtype,question,answer,notes,notes1,bkiid,ord) VALUES
  (1,'5e0a1c00c500000000000001','5e0a1c00c100000000000001',0,'abandon','v. 放弃；抛弃','<div id="notes_mmethod">【记】<br><p>a（一个）+ band（乐队）+ on → 一个乐队散了，被放弃</p></div><div id="notes_samples"><ul><li><p>They had to abandon the plan.</p><p>他们不得不放弃这个计划。</p></li></ul></div>','əˈbændən',1,1),
  (2,'5e0a1c00c500000000000002','5e0a1c00c100000000000005',0,'benefit','n. 好处；利益 v. 有益于','<div id="notes_samples"><ul><li><p>Exercise is of great benefit to health.</p><p>运动对健康大有好处。</p></li></ul></div>','ˈbenɪfɪt',1,2),
  (3,'5e0a1c00c500000000000003','5e0a1c00c100000000000008',0,'circumstance','n. 环境；情况','<div id="notes_samples"><ul><li><p>Under no circumstances should you give up.</p><p>无论如何你都不应该放弃。</p></li></ul></div>','ˈsɜːkəmstəns',1,3),
  (4,'5e0a1c00c500000000000004','5e0a1c00c100000000000011',0,'diminish','v. 减少；减小','<div id="notes_samples"><ul><li><p>The pain began to diminish.</p><p>疼痛开始减轻了。</p></li></ul></div>','dɪˈmɪnɪʃ',1,4),
  (5,'5e0a1c00c500000000000005','5e0a1c00c100000000000015',0,'elaborate','adj. 精心制作的；详尽的 v. 详细说明','<div id="notes_samples"><ul><li><p>She made an elaborate plan.</p><p>她制定了一个周密的计划。</p></li></ul></div>','ɪˈlæbərət',1,5),
  (6,'5e0a1c00c500000000000006','5e0a1c00c100000000000018',0,'fluctuate','v. 波动；涨落','<div id="notes_samples"><ul><li><p>Prices fluctuate from day to day.</p><p>价格每天都在波动。</p></li></ul></div>','ˈflʌktʃueɪt',1,6);
