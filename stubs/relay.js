// Stand-in for the hosted relay: wss on 127.0.0.1, challenge → claim → join → ready/refused,
// host-approved phone admission, and env(dst, body) frames passed between the slots of a room.
// Usage: node stubs/relay.js [port]   (default 8443)
const crypto = require('crypto'), fs = require('fs'), https = require('https'), path = require('path');
const { execFileSync } = require('child_process');
const { WebSocketServer } = require('ws');
const { verifySsh, fingerprint, lpHash } = require('./host');

execFileSync('bash', [path.join(__dirname, 'certs.sh')], { stdio: ['ignore', 2, 2] });
const port = Number(process.argv[2] || 8443);
const run = path.join(__dirname, '.run');
const server = https.createServer({ key: fs.readFileSync(path.join(run, 'key.pem')), cert: fs.readFileSync(path.join(run, 'cert.pem')) });
const wss = new WebSocketServer({ server, path: '/r' });

// room id → { hostFp, host (socket), origin, next (slot), slots: Map slot → socket, answers: Map fp → ok, waiting: Map fp → [socket] }
const rooms = new Map();
const log = line => console.log(line);
const send = (ws, m) => ws.send(JSON.stringify(m));
const short = fp => fp.slice(0, 15) + '…';
const member = ws => ({ role: ws.role, key: ws.fp, slot: ws.slot });

function admit(r, ws, ok) {
  if (ws.readyState !== ws.OPEN) return;
  if (!ok) return send(ws, { t: 'refused', reason: 'declined_by_host' });
  r.slots.set(ws.slot, ws);
  send(ws, { t: 'ready', room: ws.room, members: [member(r.host), member(ws)], origin: r.origin });
  send(r.host, { t: 'member', key: ws.fp, slot: ws.slot, role: 'phone' });
  log(`join ${short(ws.fp)} room ${ws.room.slice(0, 8)} slot ${ws.slot}`);
}

function join(ws, m) {
  const id = String(m.room || '');
  let r = rooms.get(id);
  if (ws.role === 'host') {
    if (r && r.hostFp !== ws.fp) return send(ws, { t: 'refused', reason: 'room_taken' });
    if (!r) rooms.set(id, r = { hostFp: ws.fp, next: 1, slots: new Map(), answers: new Map(), waiting: new Map() });
    Object.assign(r, { host: ws, origin: m.origin });
    ws.room = id; ws.slot ??= r.next++;
    r.slots.set(ws.slot, ws);
    log(`host ${short(ws.fp)} opens room ${id.slice(0, 8)} slot ${ws.slot}`);
    return send(ws, { t: 'ready', room: id, members: [...r.slots.values()].map(member) });
  }
  if (!r || !r.host) { log(`refuse ${short(ws.fp)}: no host in room ${id.slice(0, 8)}`); return send(ws, { t: 'refused', reason: 'no_host_online' }); }
  if (ws.room !== id) { ws.room = id; ws.slot = r.next++; }
  if (r.answers.has(ws.fp)) return admit(r, ws, r.answers.get(ws.fp));
  // Ask the host once per key; every socket of that key waits for the one answer.
  const w = r.waiting.get(ws.fp) || [];
  if (!w.includes(ws)) w.push(ws);
  if (!r.waiting.has(ws.fp)) { log(`knock ${short(ws.fp)} room ${id.slice(0, 8)}`); send(r.host, { t: 'knock', key: ws.fp, slot: ws.slot }); }
  r.waiting.set(ws.fp, w);
}

wss.on('connection', ws => {
  const nonce = crypto.randomBytes(16).toString('hex');
  send(ws, { t: 'challenge', nonce });
  ws.on('message', (data, binary) => {
    const r = rooms.get(ws.room);
    if (binary) {
      // Only sockets placed in the room may pass frames, and only to a slot of that room.
      if (!r || r.slots.get(ws.slot) !== ws || data.length < 2) return;
      const to = r.slots.get(data.readUInt16BE(0));
      if (to) to.send(Buffer.concat([Buffer.from([ws.slot >> 8, ws.slot & 255]), data.subarray(2)]));
      return;
    }
    let m; try { m = JSON.parse(data); } catch { return; }
    if (m.t === 'claim') {
      const ok = (m.role === 'phone' || m.role === 'host') && typeof m.key === 'string' &&
        verifySsh(m.key, lpHash('mai-relay-connect-v1', [Buffer.from(nonce)]), m.sig);
      if (!ok) { log(`refuse claim: bad signature`); send(ws, { t: 'refused', reason: 'bad_signature' }); return ws.close(); }
      Object.assign(ws, { role: m.role, fp: fingerprint(m.key) });
      log(`claim ${m.role} ${short(ws.fp)}`);
      send(ws, { t: 'connected' });
    } else if (m.t === 'join') {
      if (!ws.fp) return send(ws, { t: 'refused', reason: 'not_claimed' });
      join(ws, m);
    } else if (m.t === 'admit' && r && r.host === ws && typeof m.key === 'string') {
      const ok = m.ok === true;
      r.answers.set(m.key, ok);
      log(`${ok ? 'admit' : 'decline'} ${short(m.key)}`);
      for (const p of r.waiting.get(m.key) || []) admit(r, p, ok);
      r.waiting.delete(m.key);
    }
  });
  ws.on('close', () => {
    if (ws.role === 'phone') log(`phone ${short(ws.fp)} closed`);
    const r = rooms.get(ws.room);
    if (!r) return;
    const was = r.slots.get(ws.slot) === ws;
    if (was) r.slots.delete(ws.slot);
    if (ws.role === 'host') {
      // Knocks the gone host never answered are asked again of the next one.
      if (r.host === ws) { r.host = null; r.waiting.clear(); log(`host left room ${ws.room.slice(0, 8)}`); }
      return;
    }
    if (r.waiting.has(ws.fp)) r.waiting.set(ws.fp, r.waiting.get(ws.fp).filter(p => p !== ws));
    if (was && r.host) send(r.host, { t: 'left', slot: ws.slot });
  });
});

server.listen(port, '127.0.0.1', () => log(`relay wss://localhost:${port}/r`));
