// Stand-in for the ride server, which can't be had here: a small working replacement of the
// socket.io server on PORT (default 8686) and of the two HTTP calls under /api that the app and
// its tests use. Its state (the open free services) decides every answer.
//   socket event `connected` {room}          joins that room
//   POST /api/dispatch {action, room, data}  emits `api_service` {action, room, data} to every socket
//   POST /api/accept-free-service            Bearer token + {service_id, uid}: takes an open service
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 8686);
const services = new Map(); // service id -> 'open' | 'taken'

function reply(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

function readJson(req, done) {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    try {
      done(raw ? JSON.parse(raw) : {});
    } catch (e) {
      done(null);
    }
  });
}

const server = http.createServer((req, res) => {
  if (req.method !== 'POST' || !req.url.startsWith('/api/')) return reply(res, 404, { result: 0, msg: 'not found' });
  readJson(req, (body) => {
    if (body === null) return reply(res, 400, { result: 0, msg: 'invalid json' });
    if (req.url === '/api/dispatch') {
      const data = body.data || {};
      if (body.action === 'new_free_service') services.set(String(data.service_id || data.id), 'open');
      io.emit('api_service', { action: body.action, room: body.room, data });
      console.log(`dispatch ${body.action} room=${body.room}`);
      return reply(res, 200, { result: 1, msg: 'sent' });
    }
    if (req.url === '/api/accept-free-service') {
      const auth = req.headers.authorization || '';
      if (!auth.startsWith('Bearer ') || auth.length <= 7) return reply(res, 401, { result: 0, msg: 'توکن ارسال نشده است' });
      const id = String(body.service_id);
      if (services.get(id) === 'taken') return reply(res, 200, { result: 0, msg: `سرویس ${id} قبلا گرفته شده است` });
      if (!services.has(id)) return reply(res, 200, { result: 0, msg: `سرویس ${id} پیدا نشد` });
      services.set(id, 'taken');
      console.log(`accepted ${id} by uid=${body.uid}`);
      io.emit('api_service', { action: 'free_service_status_changed', room: null, data: { service_id: id } });
      return reply(res, 200, { result: 1, msg: 'سرویس به شما واگذار شد' });
    }
    return reply(res, 404, { result: 0, msg: 'not found' });
  });
});

const io = new Server(server);
io.on('connection', (socket) => {
  socket.on('connected', (msg) => {
    const room = String(msg && msg.room);
    socket.join(room);
    console.log(`joined room ${room}`);
  });
});

server.listen(port, '127.0.0.1', () => console.log(`ride server stand-in listening on ${port}`));
