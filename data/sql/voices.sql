-- pack_kbase_1_voices.rdb: the index of kbase 1's voice pack (attached as voiceDb_1); beside it
-- pack_kbase_1_voices.dat holds the mp3s back to back. name = the word with runs of
-- [ -,.?!:;'"`()[]{}*/] turned into '_'; pos/len = its byte range in the .dat. build.py inserts one
-- row per word of the dictionary pack.
CREATE TABLE voices (name TEXT, pos INTEGER, len INTEGER);
CREATE INDEX voices_name ON voices(name COLLATE NOCASE);
