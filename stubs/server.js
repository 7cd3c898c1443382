// Stand-in for the app's data server, which can't be had here: a small working replacement
// for the endpoints the app calls (sign-in, registration, study duration, uploads, their
// verification and cumulative progress). HTTPS on localhost with the self-signed certificate
// beside this file; data lives in memory. Node.js built-in modules only.
//
// Settings (environment): STUB_PORT (8443), STUDY_MINUTES (10), AES_KEY (the app's AESCrypt key).
// Start: node stubs/server.js
'use strict';
const https = require('https');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const PORT = Number(process.env.STUB_PORT || 8443);
const STUDY_MINUTES = Number(process.env.STUDY_MINUTES || 10);
const AES_KEY = Buffer.from(process.env.AES_KEY || 'YOUR_AES_KEY_16B', 'utf8');
const HOUR = 3600 * 1000, DAY = 24 * HOUR;
const PERIODS = { day: [DAY, HOUR], week: [7 * DAY, DAY], month: [30 * DAY, DAY], all: [Infinity, DAY] };

const users = new Map();   // name -> { salt, hash, points: [{time, value}], uploads: Set }
const tokens = new Map();  // token -> name

function hashPassword(password, salt) {
  return crypto.scryptSync(password, salt, 32).toString('hex');
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(typeof body === 'number' ? String(body) : JSON.stringify(body));
}

function userOf(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  return m && tokens.has(m[1]) ? users.get(tokens.get(m[1])) : null;
}

function register(body) {
  const problems = {};
  const name = (body.UserName || '').trim();
  if (!name) problems['model.UserName'] = ['The user name is required.'];
  else if (users.has(name)) problems['model.UserName'] = ['Name ' + name + ' is already taken.'];
  if (!body.Password || body.Password.length < 6) problems['model.Password'] = ['The password must be at least 6 characters long.'];
  else if (body.Password !== body.ConfirmPassword) problems['model.ConfirmPassword'] = ['The password and confirmation password do not match.'];
  if (Object.keys(problems).length) return [400, { Message: 'The request is invalid.', ModelState: problems }];
  const salt = crypto.randomBytes(16).toString('hex');
  users.set(name, { salt, hash: hashPassword(body.Password, salt), points: [], uploads: new Set() });
  return [200, {}];
}

function login(form) {
  const name = (form.get('username') || '').trim();
  const user = users.get(name);
  if (form.get('grant_type') !== 'password' || !user ||
      hashPassword(form.get('password') || '', user.salt) !== user.hash) {
    return [400, { error: 'invalid_grant', error_description: 'The user name or password is incorrect.' }];
  }
  const token = crypto.randomBytes(32).toString('hex');
  tokens.set(token, name);
  return [200, { access_token: token, token_type: 'bearer', userName: name }];
}

// The upload is AES/CBC/PKCS5 of a JSON array of {Id, Time, Value}; its digest marks it as held.
function decryptUpload(body) {
  const decipher = crypto.createDecipheriv('aes-' + AES_KEY.length * 8 + '-cbc', AES_KEY, Buffer.from(body.IV, 'base64'));
  const plain = Buffer.concat([decipher.update(Buffer.from(body.AESdata, 'base64')), decipher.final()]);
  const points = JSON.parse(plain.toString('utf8'));
  if (!Array.isArray(points)) throw new Error('not an array');
  const digest = crypto.createHash('sha256').update(body.AESdata + body.IV).digest('hex');
  return { points, digest };
}

// Average heart rate per hour (day) or per local day (week, month, all), bucket starts in UTC ms.
function cumulative(user, duration, tzoffset) {
  const [span, size] = PERIODS[duration];
  const since = Date.now() - span, shift = tzoffset * 1000;
  const buckets = new Map();
  let sum = 0, count = 0;
  for (const p of user.points) {
    if (p.time < since || !(p.value > 0)) continue;
    const start = Math.floor((p.time + shift) / size) * size - shift;
    const b = buckets.get(start) || { sum: 0, n: 0 };
    b.sum += p.value; b.n++;
    buckets.set(start, b);
    sum += p.value; count++;
  }
  const points = [...buckets.keys()].sort((a, b) => a - b)
    .map(start => [start, Math.round(buckets.get(start).sum / buckets.get(start).n)]);
  return { duration, tzoffset, points, average: count ? Math.round(sum / count) : null, count };
}

function route(req, url, raw) {
  const json = () => JSON.parse(raw || '{}');
  if (req.method === 'POST' && url.pathname === '/Token') return login(new URLSearchParams(raw));
  if (req.method === 'POST' && url.pathname === '/api/Account/Register') return register(json());
  const user = userOf(req);
  if (!user) return [401, { Message: 'Authorization has been denied for this request.' }];
  if (req.method === 'GET' && url.pathname === '/api/MeditationDuration') return [200, STUDY_MINUTES];
  if (req.method === 'POST' && url.pathname === '/api/TimeSeries') {
    const upload = decryptUpload(json());
    if (!user.uploads.has(upload.digest)) {
      for (const p of upload.points) user.points.push({ time: Number(p.Time), value: Number(p.Value) });
      user.uploads.add(upload.digest);
    }
    return [200, 'Stored'];
  }
  if (req.method === 'POST' && url.pathname === '/api/VerifyTransmission') {
    return [200, user.uploads.has(decryptUpload(json()).digest) ? 'Found' : 'NotFound'];
  }
  if (req.method === 'GET' && url.pathname === '/api/cumulative') {
    const duration = url.searchParams.get('duration');
    const tzoffset = Number(url.searchParams.get('tzoffset') || 0);
    if (!PERIODS[duration] || !Number.isInteger(tzoffset)) return [400, { Message: 'Bad duration or tzoffset.' }];
    return [200, cumulative(user, duration, tzoffset)];
  }
  return [404, { Message: 'No such resource.' }];
}

const options = {
  key: fs.readFileSync(path.join(__dirname, 'key.pem')),
  cert: fs.readFileSync(path.join(__dirname, 'cert.pem')),
};
https.createServer(options, (req, res) => {
  let raw = '';
  req.on('data', chunk => { raw += chunk; });
  req.on('end', () => {
    try {
      const [status, body] = route(req, new URL(req.url, 'https://localhost'), raw);
      send(res, status, body);
    } catch (e) {
      send(res, 400, { Message: 'The request is invalid: ' + e.message });
    }
  });
}).listen(PORT, 'localhost', () => console.log('data server stub on https://localhost:' + PORT));
