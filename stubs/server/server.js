// Stand-in for the signage server (the CMS), not the real one: the socket, release and report
// endpoints that the app uses, with everything kept in memory.
const http = require('http');
const { Server } = require('socket.io');

const releases = {};
const reports = [];

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

async function handle(req, res) {
  const url = new URL(req.url, `http://${req.headers.host}`);
  const chunks = [];
  for await (const chunk of req) chunks.push(chunk);
  const body = Buffer.concat(chunks);
  const route = `${req.method} ${url.pathname}`;
  const download = url.pathname.match(/^\/api\/app\/download\/(\d+)$/);

  if (route === 'POST /admin/emit') {
    const { screenId, event, data } = JSON.parse(body);
    const room = io.to(String(screenId));
    data == null ? room.emit(event) : room.emit(event, data);
    send(res, 200, { sockets: io.sockets.adapter.rooms.get(String(screenId))?.size || 0 });
  } else if (route === 'POST /admin/releases') {
    const versionCode = Number(url.searchParams.get('versionCode'));
    releases[versionCode] = body;
    send(res, 201, { versionCode });
  } else if (route === 'GET /api/app/latest') {
    const versionCode = Math.max(...Object.keys(releases).map(Number));
    if (versionCode < 0) return send(res, 404, { error: 'no release' });
    send(res, 200, { versionCode, url: `http://${req.headers.host}/api/app/download/${versionCode}` });
  } else if (req.method === 'GET' && download && releases[download[1]]) {
    res.end(releases[download[1]]);
  } else if (route === 'POST /api/devices/ota-status') {
    const report = JSON.parse(body);
    reports.push(report);
    console.log('ota-status', JSON.stringify(report));
    send(res, 200, { ok: true });
  } else if (route === 'GET /admin/reports') {
    send(res, 200, reports);
  } else {
    send(res, 404, { error: 'not found' });
  }
}

const server = http.createServer((req, res) => handle(req, res).catch((e) => send(res, 400, { error: e.message })));
const io = new Server(server);

io.use((socket, next) => {
  const { screenId, deviceKey } = socket.handshake.auth;
  next(screenId && deviceKey ? undefined : new Error('screenId and deviceKey are required'));
});
io.on('connection', (socket) => {
  socket.join(String(socket.handshake.auth.screenId));
  console.log('screen connected', socket.handshake.auth.screenId);
});

server.listen(process.env.PORT || 3000, '127.0.0.1', () => console.log(`stand-in server on port ${server.address().port}`));
