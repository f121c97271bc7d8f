-- notebook.rdb: the per-user notebook (R.raw.notebook, attached as notebookDb). No rows.
CREATE TABLE krecords (id INTEGER PRIMARY KEY, _id TEXT DEFAULT '', ref_id TEXT DEFAULT '',
  link_id TEXT DEFAULT '', link_bkid TEXT DEFAULT '', kbiid INTEGER DEFAULT 0, ts INTEGER DEFAULT 0,
  del INTEGER DEFAULT 0, sync INTEGER DEFAULT 0);
