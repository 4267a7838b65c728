// Stand-in for the mai machine's relay side: joins its room as host, admits or declines phones,
// answers the Noise IK handshake, hands out the room key and carries tunnel streams to its HTTP port.
const crypto = require('crypto'), fs = require('fs'), net = require('net'), path = require('path');
const WebSocket = require('ws');

const EMPTY = Buffer.alloc(0);
const be32 = n => { const b = Buffer.alloc(4); b.writeUInt32BE(n); return b; };
const be64 = n => { const b = Buffer.alloc(8); b.writeBigInt64BE(BigInt(n)); return b; };
const sshStr = b => Buffer.concat([be32(b.length), Buffer.from(b)]);

/** TunnelWire.lpHash: SHA-256 over length-prefixed domain and fields. */
function lpHash(domain, fields) {
  const md = crypto.createHash('sha256');
  for (const f of [Buffer.from(domain), ...fields]) md.update(be32(f.length)).update(f);
  return md.digest();
}
const bindingHash = (keyB64, dh, exp) => lpHash('mai-tunnel-dhbind-v1', [Buffer.from(keyB64), dh, be64(exp)]);

function fingerprint(blobB64) {
  return 'SHA256:' + crypto.createHash('sha256').update(Buffer.from(blobB64, 'base64')).digest('base64').replace(/=+$/, '');
}

// The ssh "ecdsa-sha2-nistp256" blob as a node public key, or null.
function keyFromBlob(blobB64) {
  const b = Buffer.from(blobB64, 'base64'), parts = [];
  for (let o = 0; o < b.length;) {
    if (o + 4 > b.length) return null;
    const n = b.readUInt32BE(o);
    if (o + 4 + n > b.length) return null;
    parts.push(b.subarray(o + 4, o + 4 + n));
    o += 4 + n;
  }
  const [type, curve, q] = parts;
  if (parts.length !== 3 || type.toString() !== 'ecdsa-sha2-nistp256' || curve.toString() !== 'nistp256' ||
      q.length !== 65 || q[0] !== 4) return null;
  try {
    return crypto.createPublicKey({ format: 'jwk', key: { kty: 'EC', crv: 'P-256',
      x: q.subarray(1, 33).toString('base64url'), y: q.subarray(33).toString('base64url') } });
  } catch { return null; }
}

function verifySsh(blobB64, message, sigHex) {
  const key = keyFromBlob(blobB64);
  if (!key || !/^([0-9a-fA-F]{2})+$/.test(sigHex || '')) return false;
  try { return crypto.verify('sha256', message, key, Buffer.from(sigHex, 'hex')); } catch { return false; }
}

const signHex = (privateKey, msg) => crypto.sign('sha256', msg, privateKey).toString('hex');

function identity() {
  const { publicKey, privateKey } = crypto.generateKeyPairSync('ec', { namedCurve: 'P-256' });
  const j = publicKey.export({ format: 'jwk' });
  const q = Buffer.concat([Buffer.from([4]), Buffer.from(j.x, 'base64url'), Buffer.from(j.y, 'base64url')]);
  const blobB64 = Buffer.concat([sshStr('ecdsa-sha2-nistp256'), sshStr('nistp256'), sshStr(q)]).toString('base64');
  return { roomId: crypto.randomBytes(16).toString('hex'), blobB64, fp: fingerprint(blobB64), privateKey };
}

// ─── X25519, ChaCha20-Poly1305, BLAKE2s (the Noise primitives, as NoisePrims lays them out) ───
function x25519() {
  const k = crypto.generateKeyPairSync('x25519');
  return { sk: k.privateKey, pk: Buffer.from(k.publicKey.export({ format: 'jwk' }).x, 'base64url') };
}
const dh = (sk, pk) => crypto.diffieHellman({ privateKey: sk,
  publicKey: crypto.createPublicKey({ format: 'jwk', key: { kty: 'OKP', crv: 'X25519', x: pk.toString('base64url') } }) });

function seal(key, nonce, ad, pt) {
  const c = crypto.createCipheriv('chacha20-poly1305', key, nonce, { authTagLength: 16 });
  c.setAAD(ad, { plaintextLength: pt.length });
  return Buffer.concat([c.update(pt), c.final(), c.getAuthTag()]);
}
function open(key, nonce, ad, box) {
  if (box.length < 16) return null;
  try {
    const d = crypto.createDecipheriv('chacha20-poly1305', key, nonce, { authTagLength: 16 });
    d.setAAD(ad, { plaintextLength: box.length - 16 });
    d.setAuthTag(box.subarray(-16));
    return Buffer.concat([d.update(box.subarray(0, -16)), d.final()]);
  } catch { return null; }
}
const blake2s = (...b) => crypto.createHash('blake2s256').update(Buffer.concat(b)).digest();
const hmac = (k, d) => crypto.createHmac('blake2s256', k).update(d).digest();
function hkdf2(ck, ikm) {
  const t = hmac(ck, ikm), o1 = hmac(t, Buffer.from([1]));
  return [o1, hmac(t, Buffer.concat([o1, Buffer.from([2])]))];
}
const nonce12 = (n, first = 0) => { const b = Buffer.alloc(12); b[0] = first; b.writeBigUInt64LE(BigInt(n), 4); return b; };

// Noise CipherState: the counter advances only on success.
const cipher = k => ({
  k, n: 0n,
  write(ad, pt) { return seal(this.k, nonce12(this.n++), ad, pt); },
  read(ad, ct) { const pt = open(this.k, nonce12(this.n), ad, ct); if (pt) this.n++; return pt; },
});

/** Noise IK responder for message 1 → { rs, payload, reply(): msg2, transport } or a reason string. */
function respond(s, prologue, msg1) {
  if (msg1.length < 96) return 'message 1 too short';
  let h = blake2s(Buffer.from('Noise_IK_25519_ChaChaPoly_BLAKE2s')), ck = h, cs = null;
  const mixHash = d => { h = blake2s(h, d); };
  const mixKey = ikm => { let k; [ck, k] = hkdf2(ck, ikm); cs = cipher(k); };
  const encHash = pt => { const ct = cs.write(h, pt); mixHash(ct); return ct; };
  const decHash = ct => { const pt = cs.read(h, ct); if (pt) mixHash(ct); return pt; };
  mixHash(prologue); mixHash(s.pk);
  const re = msg1.subarray(0, 32);
  mixHash(re); mixKey(dh(s.sk, re));
  const rs = decHash(msg1.subarray(32, 80));
  if (!rs) return 'message 1 does not open (wrong key or prologue)';
  mixKey(dh(s.sk, rs));
  const payload = decHash(msg1.subarray(80));
  if (!payload) return 'message 1 payload does not open';
  const e = x25519();
  mixHash(e.pk); mixKey(dh(e.sk, re)); mixKey(dh(e.sk, rs));
  const msg2 = Buffer.concat([e.pk, encHash(EMPTY)]);
  const [c1, c2] = hkdf2(ck, EMPTY);
  // The initiator sends with c1, so the responder receives with it.
  return { rs, payload, msg2, transport: { send: cipher(c2), recv: cipher(c1) } };
}

// RoomKey content records at epoch 1: header (epoch, BE64 counter) ‖ seal(nonce(epoch, counter), ad = header).
const senderKey = (roomKey, fp) => lpHash('mai-roomkey-sender-v1', [roomKey, Buffer.from(fp)]);
function rkSeal(c, pt) {
  const hdr = Buffer.alloc(9); hdr[0] = 1; hdr.writeBigUInt64BE(c.n, 1);
  return Buffer.concat([hdr, seal(c.key, nonce12(c.n++, 1), hdr, pt)]);
}
function rkOpen(c, rec) {
  if (rec.length < 25 || rec[0] !== 1) return null;
  const n = rec.readBigUInt64BE(1);
  if (n < c.n) return null;
  const pt = open(c.key, nonce12(n, 1), rec.subarray(0, 9), rec.subarray(9));
  if (pt) c.n = n + 1n;
  return pt;
}
// The key record for one phone: its box holds the room key, sealed to the phone's tunnel key.
function keyRecord(roomKey, fp, rs) {
  const eph = x25519();
  const k = lpHash('mai-roomkey-box-v1', [eph.pk, rs, dh(eph.sk, rs)]);
  const box = Buffer.concat([eph.pk, seal(k, Buffer.alloc(12), Buffer.concat([Buffer.from([1]), Buffer.from(fp)]), roomKey)]);
  const json = JSON.stringify({ v: 1, epoch: 1, keys: [{ fp, box: box.toString('base64') }] });
  return Buffer.concat([Buffer.from([0]), Buffer.from(json)]);
}

const env = (slot, body) => Buffer.concat([Buffer.from([slot >> 8, slot & 255]), body]);

function join({ relay, id, httpPort, decline, words, log }) {
  const s = x25519();
  const exp = Date.now() + 30 * 24 * 3600 * 1000;
  const origin = { key: id.blobB64, dh: s.pk.toString('hex'), exp, sig: signHex(id.privateKey, bindingHash(id.blobB64, s.pk, exp)) };
  const link = `https://gateway.example/connect#room=${id.roomId}&host=${encodeURIComponent(id.fp)}&relay=${encodeURIComponent(relay)}`;
  const admitted = new Set();
  let ws, fps, peers; // per connection: slot → phone fingerprint, slot → tunnel session

  // Forgotten before destroyed, so a dropped stream sends no fin.
  const drop = p => { if (p) for (const [k, sock] of p.socks) { p.socks.delete(k); sock.destroy(); } };
  const send = (slot, p, sid, fin, body) => {
    const frame = Buffer.concat([Buffer.from([sid >> 8, sid & 255, fin ? 1 : 0]), body]);
    if (ws.readyState === WebSocket.OPEN) ws.send(env(slot, p.transport.send.write(EMPTY, rkSeal(p.tx, frame))));
  };

  function handshake(slot, body) {
    const fp = fps.get(slot);
    if (!fp) return log(`slot ${slot}: frame from a phone the relay never introduced; dropped`);
    let r;
    try { r = respond(s, lpHash('mai-tunnel-prologue-v1', [be32(1), Buffer.from(id.roomId), Buffer.from(fp), Buffer.from(id.fp)]), body); }
    catch (e) { r = 'bad handshake key (' + e.message + ')'; }
    if (typeof r === 'string') return log(`slot ${slot}: ${r}; dropped`);
    let b;
    try { b = JSON.parse(r.payload.toString()); } catch { return log(`slot ${slot}: binding is not JSON; dropped`); }
    const why = typeof b?.key !== 'string' ? 'binding has no key' : b.v !== 1 ? 'binding version'
      : fingerprint(b.key) !== fp ? 'binding key is not the admitted phone'
      : b.dh !== r.rs.toString('hex') ? 'binding dh is not the handshake key'
      : !Number.isInteger(b.exp) ? 'binding has no expiry'
      : !verifySsh(b.key, bindingHash(b.key, r.rs, b.exp), b.sig) ? 'binding signature does not verify' : '';
    if (why) return log(`slot ${slot}: ${why}; dropped`);
    drop(peers.get(slot));
    const roomKey = crypto.randomBytes(32);
    const p = { transport: r.transport, socks: new Map(),
      rx: { key: senderKey(roomKey, fp), n: 0n }, tx: { key: senderKey(roomKey, id.fp), n: 0n } };
    peers.set(slot, p);
    ws.send(env(slot, r.msg2));
    ws.send(env(slot, p.transport.send.write(EMPTY, keyRecord(roomKey, fp, r.rs))));
    log(`tunnel up with ${fp} (slot ${slot})`);
  }

  function stream(slot, p, plain) {
    if (plain.length < 3) return;
    const sid = plain.readUInt16BE(0), fin = plain[2] & 1, body = plain.subarray(3);
    let sock = p.socks.get(sid);
    if (!sock) {
      if (!body.length) return;
      sock = net.connect(httpPort, '127.0.0.1');
      p.socks.set(sid, sock);
      sock.on('data', d => { for (let o = 0; o < d.length; o += 16356) send(slot, p, sid, false, d.subarray(o, o + 16356)); });
      sock.on('error', () => {});
      sock.on('close', () => { if (p.socks.get(sid) === sock) { p.socks.delete(sid); send(slot, p, sid, true, EMPTY); } });
    }
    if (body.length) sock.write(body);
    if (fin) { sock.end(); log(`stream ${sid} ended by the phone`); }
  }

  function onBinary(data) {
    if (data.length < 2) return;
    const slot = data.readUInt16BE(0), body = data.subarray(2), p = peers.get(slot);
    // A frame the session cannot read is a fresh message 1 (the phone dialled again).
    const rec = p && p.transport.recv.read(EMPTY, body);
    if (!rec) return handshake(slot, body);
    const plain = rkOpen(p.rx, rec);
    if (plain) stream(slot, p, plain); else log(`slot ${slot}: room record does not open; dropped`);
  }

  function onText(m) {
    if (m.t === 'challenge') {
      ws.send(JSON.stringify({ t: 'claim', v: 1, role: 'host', key: id.blobB64,
        sig: signHex(id.privateKey, lpHash('mai-relay-connect-v1', [Buffer.from(String(m.nonce))])) }));
    } else if (m.t === 'connected') {
      ws.send(JSON.stringify({ t: 'join', v: 1, room: id.roomId, origin }));
    } else if (m.t === 'ready') {
      log(`in room ${id.roomId} as ${id.fp}`);
    } else if (m.t === 'knock') {
      const d = crypto.createHash('sha256').update(m.key).digest();
      log(`phone ${m.key} knocks; expected words: ${[...d.subarray(0, 5)].map(i => words[i]).join(' ')}`);
      if (!decline) admitted.add(m.key);
      ws.send(JSON.stringify({ t: 'admit', key: m.key, ok: !decline }));
      log(decline ? `declined ${m.key}` : `admitted ${m.key}`);
    } else if (m.t === 'member') {
      fps.set(m.slot, m.key);
    } else if (m.t === 'left') {
      drop(peers.get(m.slot)); peers.delete(m.slot); fps.delete(m.slot);
    } else if (m.t === 'refused') {
      log(`relay refused: ${m.reason}`);
    }
  }

  function connect() {
    fps = new Map(); peers = new Map();
    try {
      ws = new WebSocket(relay, { ca: fs.readFileSync(path.join(__dirname, '.run', 'cert.pem')) });
    } catch (e) { log(`relay: ${e.message}`); return setTimeout(connect, 1000); }
    ws.on('message', (data, binary) => {
      if (binary) return onBinary(data);
      let m; try { m = JSON.parse(data); } catch { return; }
      onText(m);
    });
    ws.on('error', e => log(`relay: ${e.message}`));
    ws.on('close', () => { for (const p of peers.values()) drop(p); setTimeout(connect, 1000); });
  }
  connect();
  log(`pairing link: ${link}`);
  return { link, admitted };
}

module.exports = { identity, join, verifySsh, fingerprint, lpHash };
