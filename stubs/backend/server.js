// Stand-in of the signage backend, which commands the devices and is not to be had here. It holds
// no answers of its own: it serves what whoever runs it writes into <dir>/data, and relays
// socket.io events to the devices. Usage: node server.js <dir> (setup.sh <dir> makes its certificate)
//   GET  /kundoPlayer/screenByIdentifier/<id>  <dir>/data/<id>.json as it is, 404 when there is none
//   GET  /files/<name>                         <dir>/data/files/<name>
//   POST /emit?mid=<id>&event=<name>           emits the event to the device <id>; answers how many
//                                              sockets of that device are connected
const fs = require('fs');
const https = require('https');
const path = require('path');
const { Server } = require('socket.io');

const dir = process.argv[2];
const data = path.join(dir, 'data');

const server = https.createServer({
  key: fs.readFileSync(path.join(dir, 'key.pem')),
  cert: fs.readFileSync(path.join(dir, 'cert.pem')),
}, (req, res) => {
  const url = new URL(req.url, 'https://localhost');
  if (req.method === 'POST' && url.pathname === '/emit') {
    const mid = url.searchParams.get('mid');
    io.to(mid).emit(url.searchParams.get('event'));
    res.end(String(io.sockets.adapter.rooms.get(mid)?.size ?? 0));
    return;
  }
  const screen = url.pathname.match(/^\/kundoPlayer\/screenByIdentifier\/([^/]+)$/);
  const file = url.pathname.match(/^\/files\/([^/]+)$/);
  const name = screen ? `${screen[1]}.json` : file ? path.join('files', file[1]) : null;
  fs.readFile(path.join(data, name ?? '.'), (err, body) => {
    res.writeHead(err ? 404 : 200);
    res.end(err ? undefined : body);
  });
});

const io = new Server(server);
io.on('connection', (socket) => socket.join(socket.handshake.headers.mid));

server.listen(443, '127.0.0.1', () => console.log(`backend stand-in on :443, data in ${data}`));
