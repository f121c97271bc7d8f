#!/usr/bin/env python3
# Builds the data the app ships and the stub server's content files from data/sql/*.sql and
# src/main/res/raw/preferences.xml (app_key, client_id). Run from the project root:
#
#     apt-get install -y espeak-ng lame imagemagick   # word audio, pictures and icons
#     python3 data/build.py
#
# Writes src/main/res/raw/{easyrote,books,mems,notebook,cache,dict,packs,voices,apps}.zip,
# stubs/server/data/files/{books,krs,download/sync}/... and stubs/server/data/linkdata.json.
# Output is byte-stable (fixed zip times, no timestamps in pictures), so its md5s stay the same.
import json
import os
import re
import shutil
import sqlite3
import subprocess
import tempfile
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SQL = os.path.join(ROOT, 'data', 'sql')
RAW = os.path.join(ROOT, 'src', 'main', 'res', 'raw')
STUB = os.path.join(ROOT, 'stubs', 'server', 'data')
FILES = os.path.join(STUB, 'files')
PACKS = range(1, 9)          # pack ids; pack_<id>.sql holds one book each
BUNDLED = range(1, 8)        # packs in R.raw.packs; pack 8 only on the stub
KBASE = 1                    # the one kbase; its voice pack is pack_kbase_1_voices.*
OWN_VOICE = [8]              # packs with their own voice pack pack_<id>_voices.zip
TMP = tempfile.mkdtemp()

# one solid shape per picture or icon: (size, background, fill, ImageMagick -draw)
SHAPES = {
    'sun': ('64x48', 'white', '#f5c400', 'circle 32,24 32,6'),
    'sun2': ('64x48', '#bfe3ff', '#ff8c00', 'circle 32,24 32,8'),
    'moon': ('64x48', '#1c2a55', '#f4f1c9', 'circle 32,24 32,8'),
    'star': ('64x48', '#1c2a55', '#ffd700', 'polygon 32,4 37,18 52,18 40,27 45,42 32,33 19,42 24,27 12,18 27,18'),
    'tree': ('64x48', 'white', '#2e8b3a', 'polygon 32,4 54,44 10,44'),
    'flower': ('64x48', '#d8f0d0', '#e0457b', 'circle 32,24 32,8'),
    'house': ('64x48', 'white', '#8b4a1c', 'polygon 32,4 54,20 54,44 10,44 10,20'),
    'folder': ('48x48', 'none', '#e8a317', 'roundrectangle 4,10 44,40 6,6'),
    'app': ('48x48', 'none', '#2f6fd6', 'circle 24,24 24,4'),
    'picture': ('48x48', 'none', '#2e8b3a', 'polygon 24,4 44,42 4,42'),
}


def voice_name(question):
    # the key KrecordModel and AudioFileDownloader derive from a question
    return re.sub(r"[ \-,.?!:;'\"!`()\[\]{}*/]+", '_', question)


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def zip_bytes(entries):
    path = os.path.join(TMP, 'out.zip')
    with zipfile.ZipFile(path, 'w') as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, date_time=(1980, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            info.external_attr = 0o644 << 16
            z.writestr(info, data)
    with open(path, 'rb') as f:
        return f.read()


def build_db(name, sql_file, attach=None, after=None):
    path = os.path.join(TMP, name)
    db = sqlite3.connect(path)
    if attach:
        db.execute('ATTACH DATABASE ? AS %s' % attach[1], (attach[0],))
    with open(os.path.join(SQL, sql_file), encoding='utf-8') as f:
        db.executescript(f.read())
    if after:
        after(db)
    db.commit()
    if attach:
        db.execute('DETACH DATABASE %s' % attach[1])
    db.execute('VACUUM')
    db.close()
    with open(path, 'rb') as f:
        return path, f.read()


def run(*cmd):
    subprocess.run(cmd, check=True)


def shape(key, out):
    size, bg, fill, draw = SHAPES[key]
    extra = ['-quality', '60'] if out.endswith('.jpg') else ['-define', 'png:exclude-chunks=date,time']
    run('convert', '-size', size, 'xc:' + bg, '-fill', fill, '-draw', draw, '-strip', *extra, out)
    with open(out, 'rb') as f:
        return f.read()


def mp3(word):
    wav, out = os.path.join(TMP, 'w.wav'), os.path.join(TMP, 'w.mp3')
    run('espeak-ng', '-v', 'en', '-w', wav, word)
    run('lame', '--silent', '-m', 'm', '-b', '8', '--resample', '8', wav, out)
    with open(out, 'rb') as f:
        return f.read()


def rows(db_path, sql):
    db = sqlite3.connect(db_path)
    result = db.execute(sql).fetchall()
    db.close()
    return result


def main():
    prefs = ET.parse(os.path.join(RAW, 'preferences.xml')).getroot()
    app_key = prefs.find("string[@name='app_key']").text
    client_id = prefs.find("int[@name='client_id']").get('value')
    for sub in ('books', 'krs', os.path.join('download', 'sync')):
        shutil.rmtree(os.path.join(FILES, sub), ignore_errors=True)

    # packs: R.raw.packs takes the bundled ones, the stub serves every one as pack_<id>.zip
    pack_db, pack_rdb, pack_zip = {}, {}, {}
    for pk in PACKS:
        pack_db[pk], pack_rdb[pk] = build_db('pack_%d.rdb' % pk, 'pack_%d.sql' % pk)
        pack_zip[pk] = zip_bytes([('pack_%d.rdb' % pk, pack_rdb[pk])])
        write(os.path.join(FILES, 'books', 'packs', 'pack_%d.zip' % pk), pack_zip[pk])

    # word audio: one mp3 per word (qtype 0 and 1 records) in the tree the stub serves, the
    # kbase voice pack (.dat + .rdb index) for the dictionary words, pack_<id>_voices.zip for
    # the words of packs with their own voice pack
    audio = {}
    for pk in PACKS:
        for (question,) in rows(pack_db[pk], 'SELECT question FROM krecords WHERE qtype IN (0,1) ORDER BY id'):
            name = voice_name(question)
            if name not in audio:
                audio[name] = mp3(question)
                rel = ('%d/voice/%s/%s.mp3' % (KBASE, name[0], name)).lower()
                write(os.path.join(FILES, 'books', 'voices', rel), audio[name])
    dat, index = b'', []
    for (question,) in rows(pack_db[1], 'SELECT question FROM krecords ORDER BY id'):
        name = voice_name(question)
        index.append((name, len(dat), len(audio[name])))
        dat += audio[name]
    voice_db = build_db('pack_kbase_%d_voices.rdb' % KBASE, 'voices.sql',
                        after=lambda db: db.executemany('INSERT INTO voices (name,pos,len) VALUES (?,?,?)', index))[1]
    voices = [('pack_kbase_%d_voices.rdb' % KBASE, voice_db), ('pack_kbase_%d_voices.dat' % KBASE, dat)]
    write(os.path.join(FILES, 'books', 'packs', 'pack_kbase_%d_voices.zip' % KBASE), zip_bytes(voices))
    voice_zip = {}
    for pk in OWN_VOICE:
        names = sorted({voice_name(q) for (q,) in rows(pack_db[pk], 'SELECT question FROM krecords WHERE qtype IN (0,1)')})
        voice_zip[pk] = zip_bytes([(('%d/voice/%s/%s.mp3' % (KBASE, n[0], n)).lower(), audio[n]) for n in names])
        write(os.path.join(FILES, 'books', 'packs', 'pack_%d_voices.zip' % pk), voice_zip[pk])

    # books.rdb with the served zip sizes; the same file is bundled and is the stub's book list
    def sizes(db):
        for pk in PACKS:
            db.execute('UPDATE packs SET size = ?, voice_size = ? WHERE id = ?',
                       (len(pack_zip[pk]), len(voice_zip.get(pk, b'')), pk))
    books_db, books = build_db('books.rdb', 'books.sql', after=sizes)
    write(os.path.join(FILES, 'books', 'packs', 'pack_%s_books_v1.zip' % app_key), zip_bytes([('books.rdb', books)]))

    dbs = {'books': books}
    easyrote_db, dbs['easyrote'] = build_db('easyrote.rdb', 'easyrote.sql')
    for name in ('mems', 'notebook', 'cache'):
        dbs[name] = build_db(name + '.rdb', name + '.sql')[1]
    dbs['dict'] = build_db('dict.rdb', 'dict.sql', attach=(pack_db[1], 'dictpack'))[1]

    # pictures of the qtype-1 records: krs/<record _id>_<subId>.jpg, subIds from notes1
    for _id, question, notes1 in rows(pack_db[6], 'SELECT _id, question, notes1 FROM krecords WHERE qtype = 1'):
        for cell in notes1.split(','):
            sub = int(cell.split('(')[0])
            key = question if sub == 1 else question + str(sub)
            write(os.path.join(FILES, 'krs', '%s_%d.jpg' % (_id, sub)), shape(key, os.path.join(TMP, 'p.jpg')))

    # app tree: icons bookapp_<_id>.png (R.raw.apps and img_apps_<clientId>.zip), the list as
    # JSON {"bookapps": [...], "bookapp_books": [...]} (apps_<clientId>.zip)
    icons = []
    for _id, typ, name in rows(easyrote_db, 'SELECT _id, type, name FROM bookapps ORDER BY id'):
        key = 'folder' if typ > 0 else ('picture' if name == '看图识词' else 'app')
        icons.append(('bookapp_%s.png' % _id, shape(key, os.path.join(TMP, 'i.png'))))
    db = sqlite3.connect(easyrote_db)
    db.row_factory = sqlite3.Row
    apps = {t: [{k: r[k] for k in r.keys() if k != 'id'} for r in db.execute('SELECT * FROM %s ORDER BY id' % t)]
            for t in ('bookapps', 'bookapp_books')}
    db.close()
    apps_json = json.dumps(apps, ensure_ascii=False, indent=1).encode('utf-8')
    write(os.path.join(FILES, 'download', 'sync', 'apps_%s.zip' % client_id), zip_bytes([('apps.json', apps_json)]))
    write(os.path.join(FILES, 'download', 'sync', 'img_apps_%s.zip' % client_id), zip_bytes(icons))

    # the raw resources
    for name, data in dbs.items():
        write(os.path.join(RAW, name + '.zip'), zip_bytes([(name + '.rdb', data)]))
    write(os.path.join(RAW, 'packs.zip'), zip_bytes([('pack_%d.rdb' % pk, pack_rdb[pk]) for pk in BUNDLED]))
    write(os.path.join(RAW, 'voices.zip'), zip_bytes(voices))
    write(os.path.join(RAW, 'apps.zip'), zip_bytes(icons))

    # sync2/linkData: every word record of every served pack, with its book's _id and kbase
    link = []
    for pk in PACKS:
        db = sqlite3.connect(pack_db[pk])
        db.execute('ATTACH DATABASE ? AS bookDb', (books_db,))
        link += [dict(zip(('_id', 'ref_id', 'qtype', 'question', 'answer', 'notes', 'notes1', 'kbiid', 'bkid'), r))
                 for r in db.execute('SELECT k._id, k.ref_id, k.qtype, k.question, k.answer, k.notes, k.notes1, b.kbiid, b._id'
                                     ' FROM krecords k JOIN books pb ON pb.id = k.bkiid JOIN bookDb.books b ON b._id = pb._id'
                                     ' ORDER BY k.id')]
        db.close()
    text = '[\n' + ',\n'.join(json.dumps(r, ensure_ascii=False) for r in link) + '\n]\n'
    write(os.path.join(STUB, 'linkdata.json'), text.encode('utf-8'))
    shutil.rmtree(TMP)


if __name__ == '__main__':
    main()
