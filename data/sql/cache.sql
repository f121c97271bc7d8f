-- cache.rdb: word records fetched by sync2/linkData for packs not installed (R.raw.cache, its own
-- connection). Every field the server sends (_id,ref_id,qtype,question,answer,notes,notes1,kbiid,
-- bkid) is a column. No rows.
CREATE TABLE krecords (id INTEGER PRIMARY KEY, _id TEXT DEFAULT '', ref_id TEXT DEFAULT '',
  qtype INTEGER DEFAULT 0, question TEXT DEFAULT '', answer TEXT DEFAULT '', notes TEXT DEFAULT '',
  notes1 TEXT DEFAULT '', kbiid INTEGER DEFAULT 0, bkid TEXT DEFAULT '', bkiid INTEGER DEFAULT 0,
  ord INTEGER DEFAULT 0, decoration INTEGER DEFAULT 0, ts INTEGER DEFAULT 0);
