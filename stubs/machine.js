// Stand-in for the person's mai machine: its HTTP API (version, tabs, revoke, redeem, feed, page)
// over real in-memory state, changed by commands typed on stdin; with --relay it also joins the relay.
const http = require('http'), crypto = require('crypto'), fs = require('fs'), path = require('path');

// The page's script is the app's shipped bundle file under its hashed name, so BundleHit answers it.
const bundle = path.join(__dirname, '../src/main/assets/demo');
const BUNDLE_SCRIPT = '/' + JSON.parse(fs.readFileSync(path.join(bundle, 'frontend.json'))).files.find(f => f.path.startsWith('app/')).path;
const SCRIPT = fs.readFileSync(path.join(bundle, BUNDLE_SCRIPT));
const VERSION = '0.29.0';

const args = process.argv.slice(2);
const port = +(args.find(a => /^\d+$/.test(a)) || 8420);
const relay = args.includes('--relay') ? args[args.indexOf('--relay') + 1] : '';
const hex = n => crypto.randomBytes(n).toString('hex');
const now = () => Math.floor(Date.now() / 1000);

const grants = new Map(); // token → grant id
const sessions = new Map([['s1', 'Tidy the parser'], ['s2', 'Write release notes']]);
const waiting = new Map(); // session id → title
const events = [];
const asks = new Map(); // live browser ask key → {id, title}
const nonces = new Map(); // redeem nonce → {key, ts}, deleted on use
let seq = 1;

function grant() {
  const token = 'ac_' + hex(16), grant_id = 'g' + hex(6);
  grants.set(token, grant_id);
  console.log(`direct http://127.0.0.1:${port}/?token=${token}`);
  return { token, grant_id };
}
// Events keep the seq of the change that made them.
function changed(what, e) { seq++; if (e) events.push({ seq, at: now(), ...e }); console.log(`seq ${seq}: ${what}`); }
const feed = () => ({ seq, at: now(), waiting: [...waiting].map(([id, title]) => ({ id, title })),
  events: events.slice(-50), browser_asks: [...asks.keys()] });

let host, id, h;
const be64 = n => { const b = Buffer.alloc(8); b.writeBigInt64BE(BigInt(n)); return b; };

// The two-step redeem: a challenge for a key, then its signature over that challenge buys a grant.
function redeem(b) {
  if (b.v !== 2 || typeof b.key !== 'string') return [403, { why: 'not a v2 redeem' }];
  if (b.sig === undefined) {
    const nonce = hex(32), ts = Date.now();
    nonces.set(nonce, { key: b.key, ts });
    return [200, { v: 2, key: b.key, target: id.fp, nonce, ts }];
  }
  const n = nonces.get(b.nonce);
  nonces.delete(b.nonce);
  const why = !n || n.key !== b.key || n.ts !== b.ts ? 'unknown or used challenge'
    : b.target !== id.fp ? 'wrong machine'
    : !h.admitted.has(host.fingerprint(b.key)) ? 'this phone was not admitted'
    : !host.verifySsh(b.key, host.lpHash('mai-gateway-redeem-v2',
        [Buffer.from(b.key), Buffer.from(b.target), Buffer.from(b.nonce), be64(b.ts)]), String(b.sig)) ? 'bad signature' : '';
  if (why) return [403, { why }];
  const g = grant();
  console.log(`redeemed by ${host.fingerprint(b.key)} as ${g.grant_id}`);
  return [200, g];
}

const page = () => `<!doctype html><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>mai</title><style>:root{--paper:#f7f4ec;--ink:#1d1b16;--accent-ink:#b3361f;--ink-faint:#8a877f;--accent:#e0482c}
body{background:var(--paper);color:var(--ink);font:16px sans-serif;margin:1.5em}h1{color:var(--accent-ink)}small{color:var(--ink-faint)}</style>
<h1>mai</h1><small>v${VERSION}</small>
${[...sessions].map(([sid, title]) => `<div class="session">${title} <small class="detail" hidden>${sid}</small></div>`).join('\n')}
<script src="${BUNDLE_SCRIPT}"></script>`;

const server = http.createServer((req, res) => {
  // A base URL that ends in '/' asks for '//api/…'; that is still the path, not a host.
  const u = new URL(req.url.replace(/^\/+/, '/'), 'http://x');
  const bearer = (req.headers.authorization || '').replace(/^Bearer /, '');
  const send = (code, body, type = 'application/json') => {
    console.log(`${req.method} ${u.pathname} ${code}`);
    res.writeHead(code, { 'content-type': type });
    res.end(type === 'application/json' ? JSON.stringify(body) : body);
  };
  let raw = '';
  req.on('data', d => raw += d).on('end', () => {
    let b = {};
    try { b = JSON.parse(raw || '{}'); } catch {}
    const r = `${req.method} ${u.pathname}`;
    if (r === 'GET /api/version') return send(200, VERSION, 'text/plain');
    if (r === 'GET ' + BUNDLE_SCRIPT) return send(200, SCRIPT, 'text/javascript');
    if (r === 'GET /') return grants.has(u.searchParams.get('token')) ? send(200, page(), 'text/html')
      : send(401, '<!doctype html><p>This link has no valid token. Grant access again on the machine.</p>', 'text/html');
    if (r === 'POST /api/gateway/redeem') return h ? send(...redeem(b)) : send(404, { why: 'no relay' });
    if (!grants.has(bearer)) return send(401, { why: 'token refused' });
    if (r === 'GET /api/tabs') return send(200, { tabs: [...sessions].map(([id, title]) => ({ id, title })) });
    if (r === 'GET /api/feed') return send(200, feed());
    if (r === 'POST /api/remote/access/revoke') {
      const t = [...grants].find(([, g]) => g === b.id);
      if (!t) return send(404, { why: 'no such grant' });
      grants.delete(t[0]);
      console.log(`revoked ${b.id}`);
      return send(200, { ok: true });
    }
    send(404, { why: 'no such route' });
  });
});
server.keepAliveTimeout = 0; // idle keep-alive sockets stay open, so a client's pooled one still works
server.listen(port, '127.0.0.1', () => {
  grant();
  if (relay) {
    host = require('./host');
    id = host.identity();
    const words = fs.readFileSync(path.join(__dirname, '../src/main/assets/words.txt'), 'utf8').split('\n').filter(Boolean);
    h = host.join({ relay, id, httpPort: port, decline: args.includes('--decline'), words, log: console.log });
    console.log(`pair ${h.link}`);
  }
});

// Commands on stdin; each change raises the feed's seq.
require('readline').createInterface({ input: process.stdin }).on('line', line => {
  const [cmd, a, b, ...rest] = line.trim().split(/\s+/);
  const sub = [b, ...rest].filter(Boolean).join(' '), tail = rest.join(' ');
  switch (cmd) {
    case 'grant': grant(); break;
    case 'grants': for (const [t, g] of grants) console.log(`${g} ${t}`); break;
    case 'session':
      if (a === 'add') { sessions.set(b, tail); changed(`session ${b} "${tail}" added`); }
      else if (a === 'rm') { sessions.delete(b); changed(`session ${b} removed`); }
      break;
    case 'wait': waiting.set(a, sub); changed(`session ${a} "${sub}" waits for you`); break;
    case 'unwait': waiting.delete(a); changed(`session ${a} no longer waits`); break;
    case 'watch':
      changed(`watch ${a} ${b} "${tail}"`, { kind: 'watch', id: a, title: tail, project: path.basename(process.cwd()), node: b });
      break;
    case 'ask':
      asks.set(a, { id: b, title: tail });
      changed(`browser ask ${a} from ${b} "${tail}"`, { kind: 'browser', id: b, title: tail, key: a, text: '', answer: '' });
      break;
    case 'answer': {
      const ask = asks.get(a) || { id: '', title: '' };
      asks.delete(a);
      changed(`browser ask ${a} answered "${sub}"`, { kind: 'browser', ...ask, key: a, text: '', answer: sub });
      break;
    }
    case 'feed': console.log(JSON.stringify(feed())); break;
    default: if (cmd) console.log('commands: grant | grants | session add <id> <title> | session rm <id> | wait <id> <title> | unwait <id> | watch <id> <node> <title> | ask <key> <id> <title> | answer <key> <answer> | feed');
  }
});
