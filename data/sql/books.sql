-- books.rdb: the book catalogue (R.raw.books, attached as bookDb; the stub serves the same file as
-- books/packs/pack_er_books_v1.zip). Every book is in kbase 1 and has a pack of its own
-- (pkiid = pack id). Packs 1-7 are bundled in R.raw.packs; pack 8 is listed here but only the
-- stub serves it. build.py sets packs.size and packs.voice_size to the byte sizes of the zips the
-- stub serves (books/packs/pack_<id>.zip, pack_<id>_voices.zip).
CREATE TABLE books (id INTEGER PRIMARY KEY, _id TEXT, pkiid INTEGER, pkiids TEXT, kbiid INTEGER,
  kbiids TEXT, name TEXT DEFAULT '', full_name TEXT DEFAULT '', author_id TEXT,
  item_count INTEGER DEFAULT 0, count INTEGER DEFAULT 0, type INTEGER DEFAULT 0,
  visible INTEGER DEFAULT 1, ts INTEGER DEFAULT 0);
CREATE TABLE authors (id INTEGER PRIMARY KEY, _id TEXT, nick TEXT DEFAULT '', ts INTEGER DEFAULT 0);
CREATE TABLE books_collections (id INTEGER PRIMARY KEY, collection_id TEXT, bkid TEXT, ord INTEGER DEFAULT 0);
CREATE TABLE packs (id INTEGER PRIMARY KEY, _id TEXT DEFAULT '', name TEXT DEFAULT '',
  description TEXT DEFAULT '', books TEXT DEFAULT '[]', books_count INTEGER DEFAULT 0,
  books0_count INTEGER DEFAULT 0, size INTEGER DEFAULT 0, voice_size INTEGER DEFAULT 0,
  has_voice INTEGER DEFAULT 0, voice_pkiid INTEGER DEFAULT 0, ts INTEGER DEFAULT 0);

INSERT INTO authors (id,_id,nick,ts) VALUES (1,'5e0a1c00f000000000000001','易记编辑部',1577836800);

-- 1 the dictionary (kbases.dict_bkid); 2-5 the evaluation books; 6 pictures (qtype 1);
-- 7 recite (qtype 4); 8 not installed
INSERT INTO books (id,_id,pkiid,pkiids,kbiid,kbiids,name,full_name,author_id,item_count,count,type,visible,ts) VALUES
  (1,'5e0a1c00b000000000000001',1,NULL,1,NULL,'英汉词典','英汉基础词典','5e0a1c00f000000000000001',38,38,0,1,1577836800),
  (2,'5e0a1c00b000000000000002',2,NULL,1,NULL,'小学英语词汇','小学英语核心词汇','5e0a1c00f000000000000001',6,6,0,1,1577836800),
  (3,'5e0a1c00b000000000000003',3,NULL,1,NULL,'初中英语词汇','初中英语核心词汇','5e0a1c00f000000000000001',6,6,0,1,1577836800),
  (4,'5e0a1c00b000000000000004',4,NULL,1,NULL,'高中英语词汇','高中英语核心词汇','5e0a1c00f000000000000001',6,6,0,1,1577836800),
  (5,'5e0a1c00b000000000000005',5,NULL,1,NULL,'大学英语四级词汇','大学英语四级核心词汇','5e0a1c00f000000000000001',6,6,0,1,1577836800),
  (6,'5e0a1c00b000000000000006',6,NULL,1,NULL,'看图识词','看图识词（图片）','5e0a1c00f000000000000001',6,6,0,1,1577836800),
  (7,'5e0a1c00b000000000000007',7,NULL,1,NULL,'小星星','英文儿歌背诵：小星星','5e0a1c00f000000000000001',4,4,0,1,1577836800),
  (8,'5e0a1c00b000000000000008',8,NULL,1,NULL,'旅游英语词汇','旅游英语常用词汇','5e0a1c00f000000000000001',6,6,0,1,1577836800);

-- voice_pkiid 38 = kbase 1's voice pack; has_voice 1 = the pack has pack_<id>_voices.zip too
INSERT INTO packs (id,_id,name,description,books,books_count,books0_count,size,voice_size,has_voice,voice_pkiid,ts) VALUES
  (1,'5e0a1c007000000000000001','英汉词典','英汉基础词典，供查词和释义使用。','[{"_id":"5e0a1c00b000000000000001","name":"英汉词典"}]',1,1,0,0,0,38,1577836800),
  (2,'5e0a1c007000000000000002','小学英语','小学阶段的核心词汇。','[{"_id":"5e0a1c00b000000000000002","name":"小学英语词汇"}]',1,1,0,0,0,38,1577836800),
  (3,'5e0a1c007000000000000003','初中英语','初中阶段的核心词汇。','[{"_id":"5e0a1c00b000000000000003","name":"初中英语词汇"}]',1,1,0,0,0,38,1577836800),
  (4,'5e0a1c007000000000000004','高中英语','高中阶段的核心词汇。','[{"_id":"5e0a1c00b000000000000004","name":"高中英语词汇"}]',1,1,0,0,0,38,1577836800),
  (5,'5e0a1c007000000000000005','大学英语四级','大学英语四级考试核心词汇。','[{"_id":"5e0a1c00b000000000000005","name":"大学英语四级词汇"}]',1,1,0,0,0,38,1577836800),
  (6,'5e0a1c007000000000000006','看图识词','看图片认识常用单词。','[{"_id":"5e0a1c00b000000000000006","name":"看图识词"}]',1,1,0,0,0,38,1577836800),
  (7,'5e0a1c007000000000000007','英文儿歌','经典英文儿歌，逐句背诵。','[{"_id":"5e0a1c00b000000000000007","name":"小星星"}]',1,1,0,0,0,0,1577836800),
  (8,'5e0a1c007000000000000008','旅游英语','出国旅行常用词汇，附单词发音包。','[{"_id":"5e0a1c00b000000000000008","name":"旅游英语词汇"}]',1,1,0,0,1,38,1577836800);
