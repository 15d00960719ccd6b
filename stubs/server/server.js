// Stand-in for the driver app's web server and socket.io server, which can't be had here.
// One process: the HTTP addresses that Url names, and socket.io on the same port. Its state starts
// from data.json beside it and lives in memory. Port: PORT (default 8090).
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const data = require('./data.json');
const tokens = new Map();     // issued AppToken -> driver id (null when no driver signed in)
const smsCodes = new Map();   // mobile -> last code sent
const sockets = new Map();    // driver id -> registered socket

const driverByToken = (token) => data.drivers.find((d) => d.id === tokens.get(token));
const failed = (message, extra) => ({ status: 'failed', message, ...extra });

const routes = {
  driver_cartype(p) {
    const Car_Type = data.car_types;
    if (p.app_token !== data.app_token) return failed('توکن برنامه نامعتبر است', { Car_Type });
    const driver = data.drivers.find((d) => d.phone === p.username && d.password === p.password);
    if (p.username && !driver) return failed('نام کاربری یا رمز عبور اشتباه است', { Car_Type });
    const AppToken = crypto.randomBytes(16).toString('hex');
    tokens.set(AppToken, driver ? driver.id : null);
    return { status: 'success', driver_status: driver ? driver.driver_status : '', share_key: data.share_key, Car_Type, AppToken };
  },
  SendSMS(p) {
    if (p.app_token !== data.app_token) return failed('توکن برنامه نامعتبر است');
    smsCodes.set(p.mobile, p.code);
    console.log(`SMS to ${p.mobile}: code ${p.code}`);
    return { status: 'success' };
  },
  ChangePassword(p) {
    const driver = data.drivers.find((d) => d.phone === p.mobile);
    if (p.app_token !== data.app_token || !driver || !p.code || smsCodes.get(p.mobile) !== p.code) {
      return failed('کد تایید نادرست است');
    }
    driver.password = p.password;
    console.log(`password of ${p.mobile} changed`);
    return { status: 'success', message: 'رمز عبور تغییر کرد' };
  },
  UserInformation(p) {
    const driver = driverByToken(p.app_token);
    if (!driver || driver.id !== p.driver_id) return null;
    const { id, phone, password, driver_status, ...figures } = driver;
    return figures;
  },
  RequestMoney(p) {
    const driver = driverByToken(p.app_token);
    if (!driver) return failed('توکن نامعتبر است');
    const amount = Number(p.transact_amount);
    if (!Number.isInteger(amount) || amount <= 0 || amount > driver.amount) return failed('مبلغ درخواستی بیشتر از موجودی است');
    driver.amount -= amount;
    console.log(`withdrawal of ${amount} for driver ${driver.id}, balance ${driver.amount}`);
    return { status: 'success', message: 'درخواست برداشت ثبت شد', amount: driver.amount };
  },
  set_driver_location(p) {
    const driver = data.drivers.find((d) => d.phone === p.phone);
    if (!tokens.has(p.app_token) || !driver) return failed('راننده پیدا نشد');
    driver.location = { lat: p.lat, lon: p.lon };
    console.log(`location of ${p.phone}: ${p.lat},${p.lon}`);
    return { status: 'success' };
  },
  // In place of the passenger side: sends a "Driver" event with the request's details.
  dispatch(p) {
    const socket = sockets.get(p.driver_id);
    if (!socket) return failed('راننده متصل نیست');
    socket.emit('Driver', p);
    console.log(`request sent to driver ${p.driver_id}`);
    return { status: 'success' };
  },
};

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const route = routes[new URL(req.url, 'http://localhost').pathname.slice(1)];
    if (!route || req.method !== 'POST') {
      res.writeHead(404, { 'Content-Type': 'text/plain' });
      return res.end('not found');
    }
    const answer = route(Object.fromEntries(new URLSearchParams(body)));
    if (answer === null) {
      res.writeHead(403, { 'Content-Type': 'text/plain' });
      return res.end('access denied');
    }
    res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(answer));
  });
});

new Server(server).on('connection', (socket) => {
  socket.on('New Driver Register', (msg) => {
    if (msg && msg.server_token === data.server_token && tokens.has(msg.driver_token)
        && tokens.get(msg.driver_token) === msg.driver_id) {
      sockets.set(msg.driver_id, socket);
      console.log(`driver ${msg.driver_id} registered`);
    } else {
      console.log('driver registration refused');
    }
  });
});

server.listen(Number(process.env.PORT || 8090), () => console.log(`stand-in server on port ${server.address().port}`));
