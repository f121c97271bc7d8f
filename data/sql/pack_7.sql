-- pack_7.rdb (attached as krDb_7): 英文儿歌：小星星, recite records (qtype 4), one line each
CREATE TABLE books (id INTEGER PRIMARY KEY, _id TEXT, text TEXT);
CREATE TABLE krecords (id INTEGER PRIMARY KEY, _id TEXT, ref_id TEXT DEFAULT '', qtype INTEGER DEFAULT 0,
  question TEXT DEFAULT '', answer TEXT DEFAULT '', notes TEXT DEFAULT '', notes1 TEXT DEFAULT '',
  bkiid INTEGER DEFAULT 1, ord INTEGER DEFAULT 0);

INSERT INTO books (id,_id,text) VALUES (1,'5e0a1c00b000000000000007','<pre>Twinkle, Twinkle, Little Star

Twinkle, twinkle, little star,
How I wonder what you are!
Up above the world so high,
Like a diamond in the sky.</pre>');
INSERT INTO krecords (id,_id,ref_id,qtype,question,answer,notes,notes1,bkiid,ord) VALUES
  (1,'5e0a1c00c700000000000001','5e0a1c00c700000000000001',4,'Twinkle, twinkle, little star,','Twinkle, twinkle, little star,','一闪一闪小星星，','',1,1),
  (2,'5e0a1c00c700000000000002','5e0a1c00c700000000000002',4,'How I wonder what you are!','How I wonder what you are!','我多想知道你是什么！','',1,2),
  (3,'5e0a1c00c700000000000003','5e0a1c00c700000000000003',4,'Up above the world so high,','Up above the world so high,','高高挂在天空上，','',1,3),
  (4,'5e0a1c00c700000000000004','5e0a1c00c700000000000004',4,'Like a diamond in the sky.','Like a diamond in the sky.','好像钻石在天空。','',1,4);
