// Stand-in for the update host of AppGate.MANIFEST_URL: serves the manifest and an APK file
// (placeholder bytes) with its real SHA-256, over https with the stand-in certificate.
const https = require('https'), crypto = require('crypto'), fs = require('fs'), path = require('path');

const args = process.argv.slice(2);
const version = args[0];
if (!version || version.startsWith('--')) { console.log('usage: node updates.js <version> [--no-digest] [--bad-digest] [--port 443]'); process.exit(2); }
const port = args.includes('--port') ? +args[args.indexOf('--port') + 1] : 443;
require('child_process').execFileSync(path.join(__dirname, 'certs.sh'), { stdio: 'inherit' });
const run = f => fs.readFileSync(path.join(__dirname, '.run', f));

// A real APK can't be built here: a zip local-file header and random bytes stand in for one.
const apk = Buffer.concat([Buffer.from('PK\x03\x04'), crypto.randomBytes(64 * 1024)]);
const digest = crypto.createHash('sha256').update(apk).digest('hex');
// --bad-digest publishes the digest of these bytes but serves bytes that differ by one.
const served = args.includes('--bad-digest') ? Buffer.concat([apk, Buffer.from([0])]) : apk;
const entry = { version, url: `https://updates.example/mai-${version}.apk`, notes: `mai ${version} for testing` };
if (!args.includes('--no-digest')) entry.sha256 = digest;
const manifest = JSON.stringify({ apps: { 'android-sideload': entry } });

https.createServer({ key: run('key.pem'), cert: run('cert.pem') }, (req, res) => {
  const [code, type, body] = req.url === '/manifest.json' ? [200, 'application/json', manifest]
    : req.url === `/mai-${version}.apk` ? [200, 'application/vnd.android.package-archive', served]
    : [404, 'text/plain', 'not found'];
  console.log(`${req.method} ${req.url} ${code}`);
  res.writeHead(code, { 'content-type': type, 'content-length': Buffer.byteLength(body) });
  res.end(body);
}).listen(port, '127.0.0.1', () => console.log(`updates https://updates.example/manifest.json (${version})`));
