// Stand-in for the app's real backend (which can't be had), for local runs and tests.
// A small REST + Socket.IO 2 server that follows the contract in shared/backend.md: data lives in
// memory only, seeded at start from seed.json and seed-images/; uploads are kept in memory too.
// Settings (environment): PORT (default 3000, 0 = any free port), MAINTENANCE ("1" = configs answer
// 503), MIN_VERSION (ANDROID_MIN_SUPPORTED_APP_VERSION, default "1"), PAGE_SIZE (default 10).
// Header `firebase-token`: base64url (no padding) of the UTF-8 JSON {"uid":"…","email":"…"}.
// Operator calls (no token): POST /operator/itemstoreview/:id/approve and …/:id/refuse.
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const express = require('express');
const multer = require('multer');
const socketio = require('socket.io');

const PORT = Number(process.env.PORT || 3000);
const MAINTENANCE = process.env.MAINTENANCE === '1';
const MIN_VERSION = process.env.MIN_VERSION || '1';
const PAGE_SIZE = Number(process.env.PAGE_SIZE) || 10;

// ---- data ----
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const db = {
  cities: seed.cities,
  users: seed.users.map(u => ({ ...u, deleted: false, fcm_token: null })),
  items: seed.items, // published (approved) items only
  reviews: [], // items to review: {id, title, description, images, created_at, city_id, owner_id, item_to_update_id}
  likes: [], // {user_id, item_id, seq}
  consents: [], // {id, user_email, app_version, app_platform, consent_form, document_type, consent_value}
  conversations: [], // {id, item_id, user_ids, created_at, read: {uid: msgId}, cleared: {uid: msgId}, hidden: {uid: true}}
  messages: [], // {id, conversation_id, sender_id, type, payload, created_at}
  fcmTokens: {}, // token uid -> fcm token
};
const images = new Map(); // name -> {type, data}
for (const f of fs.readdirSync(path.join(__dirname, 'seed-images'))) {
  images.set(f, { type: 'image/png', data: fs.readFileSync(path.join(__dirname, 'seed-images', f)) });
}
const next = { user: 0, item: 0, review: 0, like: 0, consent: 0, conversation: 0, message: 0, upload: 0 };
next.user = Math.max(0, ...db.users.map(u => u.id));
next.item = Math.max(0, ...db.items.map(i => i.id));
const newId = kind => ++next[kind];
const now = () => new Date().toISOString();

const cityById = id => db.cities.find(c => c.id === id);
const userById = id => db.users.find(u => u.id === id);
const userByUid = uid => db.users.find(u => u.uid === uid && !u.deleted);
const itemById = id => db.items.find(i => i.id === id);
const isLiked = (user, item) => !!user && db.likes.some(l => l.user_id === user.id && l.item_id === item.id);
const newest = list => [...list].sort((a, b) => Date.parse(b.created_at) - Date.parse(a.created_at) || b.id - a.id);
const matches = s => it => !s || [it.title, it.description].some(t => (t || '').toLowerCase().includes(String(s).toLowerCase()));
function km(a, b) { // haversine distance between two cities
  const r = Math.PI / 180, dLat = (b.lat - a.lat) * r, dLon = (b.lon - a.lon) * r;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a.lat * r) * Math.cos(b.lat * r) * Math.sin(dLon / 2) ** 2;
  return 2 * 6371 * Math.asin(Math.sqrt(h));
}

// ---- JSON views ----
const ok = (res, payload) => res.json({ result: 'success', payload: payload === undefined ? null : payload });
const fail = (res, status, error) => res.status(status).json({ result: 'error', payload: { error } });
const imageUrl = (req, name) => `http://${req.get('host') || '127.0.0.1:' + server.address().port}/images/${name}`;
const cityJson = c => { const { lat, lon, ...rest } = c; return rest; };
const userJson = (u, withEmail) => ({ id: u.id, username: u.username, profile_image: u.profile_image, ...(withEmail ? { email: u.email } : {}) });
const itemJson = (req, it, viewer) => ({
  id: it.id, title: it.title, description: it.description, images: it.images.map(n => imageUrl(req, n)),
  created_at: it.created_at, is_liked: isLiked(viewer, it), city: cityJson(cityById(it.city_id)),
  owner: userJson(userById(it.owner_id), viewer && viewer.id === it.owner_id),
});
const reviewJson = (req, r, viewer) => {
  const target = itemById(r.item_to_update_id);
  const { is_liked, ...base } = itemJson(req, r, viewer);
  return { ...base, item_to_update: target ? itemJson(req, target, viewer) : null };
};
const messageJson = m => {
  const s = userById(m.sender_id);
  return { id: m.id, type: m.type, payload: m.payload, sender: { id: s.id, username: s.username }, created_at: m.created_at };
};
const visibleMessages = (c, me) => db.messages.filter(m => m.conversation_id === c.id && m.id > (c.cleared[me.id] || 0));
const conversationJson = (req, c, me) => {
  const msgs = visibleMessages(c, me), item = itemById(c.item_id);
  return {
    id: c.id, item: item ? itemJson(req, item, me) : null,
    partecipants: c.user_ids.map(id => userJson(userById(id), id === me.id)),
    last_message: msgs.length ? messageJson(msgs[msgs.length - 1]) : null, created_at: c.created_at,
    unread_messages: msgs.filter(m => m.sender_id !== me.id && m.id > (c.read[me.id] || 0)).length,
  };
};

// ---- app and guards ----
const app = express();
const server = http.createServer(app);
const io = socketio(server, { serveClient: false });
const chat = io.of('/chat');
chat.on('connection', socket => { // the app names its user only by the handshake query userId
  const userId = socket.handshake.query.userId;
  if (userId) socket.join(String(userId));
});
const upload = multer({ storage: multer.memoryStorage(), limits: { fileSize: 20 * 1024 * 1024, files: 6 } }).any();

app.use(express.json());
app.use((req, res, next) => { // firebase-token: none = anonymous, undecodable = 401
  const t = req.get('firebase-token');
  if (!t) return next();
  try {
    const claims = JSON.parse(Buffer.from(t, 'base64url').toString('utf8'));
    if (typeof claims.uid !== 'string' || !claims.uid) throw new Error('no uid');
    req.auth = { uid: claims.uid, email: typeof claims.email === 'string' ? claims.email : null };
  } catch (e) {
    return fail(res, 401, 'Invalid token');
  }
  next();
});
const token = (req, res, next) => (req.auth ? next() : fail(res, 401, 'Missing token'));
const user = (req, res, next) => {
  if (!req.auth) return fail(res, 401, 'Missing token');
  req.me = userByUid(req.auth.uid);
  return req.me ? next() : fail(res, 404, 'User not found');
};
const viewerOf = req => req.auth && userByUid(req.auth.uid);
const body = req => req.body || {};

app.get('/images/:name', (req, res) => {
  const img = images.get(req.params.name);
  if (!img) return fail(res, 404, 'Image not found');
  res.type(img.type).send(img.data);
});
function storeImage(file) {
  const png = file.buffer[0] === 0x89, jpeg = file.buffer[0] === 0xff && file.buffer[1] === 0xd8;
  const name = `upload${newId('upload')}.${png ? 'png' : jpeg ? 'jpg' : 'bin'}`;
  images.set(name, { type: png ? 'image/png' : jpeg ? 'image/jpeg' : 'application/octet-stream', data: file.buffer });
  return name;
}

// ---- configs, cities, consents ----
app.get('/api/v1/configs', (req, res) => {
  if (MAINTENANCE) return fail(res, 503, 'Under maintenance');
  ok(res, [{ key: 'ANDROID_MIN_SUPPORTED_APP_VERSION', value: MIN_VERSION }]);
});
app.get('/api/v1/cities', (req, res) => {
  const s = String(req.query.search || '').toLowerCase();
  ok(res, db.cities.filter(c => c.name.toLowerCase().startsWith(s)).map(cityJson));
});
app.post('/api/v1/consents', token, (req, res) => {
  const list = body(req).consents;
  if (!Array.isArray(list)) return fail(res, 400, 'consents must be an array');
  for (const c of list) {
    db.consents.push({
      id: newId('consent'), user_email: req.auth.email, app_version: c.app_version ?? null, app_platform: c.app_platform ?? null,
      consent_form: c.consent_form ?? null, document_type: c.document_type ?? null, consent_value: !!c.consent_value,
    });
  }
  ok(res, 'Consents saved');
});
app.get('/api/v1/consents', token, (req, res) => {
  ok(res, db.consents.filter(c => c.user_email === req.auth.email).sort((a, b) => b.id - a.id));
});

// ---- users ----
app.get('/api/v1/users/myself', user, (req, res) => ok(res, userJson(req.me, true)));
app.post('/api/v1/users', token, (req, res) => {
  let u = userByUid(req.auth.uid);
  if (!u) {
    u = { id: newId('user'), uid: req.auth.uid, email: req.auth.email, username: null, profile_image: null, deleted: false };
    db.users.push(u);
  }
  ok(res, userJson(u, true));
});
app.put('/api/v1/users/myself', user, (req, res) => {
  for (const k of ['username', 'profile_image']) if (body(req)[k] !== undefined) req.me[k] = body(req)[k];
  ok(res, 'User updated');
});
app.delete('/api/v1/users/myself', user, (req, res) => {
  req.me.deleted = true; // kept only so that old conversations can still name the partner
  for (const it of db.items.filter(i => i.owner_id === req.me.id)) deleteItem(it);
  db.reviews = db.reviews.filter(r => r.owner_id !== req.me.id);
  db.likes = db.likes.filter(l => l.user_id !== req.me.id);
  ok(res, 'User deleted');
});
app.post('/api/v1/users/myself/methodName=updateProfileImage', user, upload, (req, res) => {
  const file = (req.files || [])[0];
  if (!file) return fail(res, 400, 'No image');
  req.me.profile_image = imageUrl(req, storeImage(file));
  ok(res, { url: req.me.profile_image });
});
app.put('/api/v1/users/myself/fcm_token', token, (req, res) => {
  if (typeof body(req).fcm_token !== 'string') return fail(res, 400, 'fcm_token missing');
  db.fcmTokens[req.auth.uid] = body(req).fcm_token;
  ok(res, 'Token saved');
});
app.delete('/api/v1/users/myself/fcm_token', token, (req, res) => {
  delete db.fcmTokens[req.auth.uid];
  ok(res, 'Token deleted');
});

// ---- items and likes ----
app.get('/api/v2/items', (req, res) => {
  const q = req.query, viewer = viewerOf(req);
  let list = db.items.filter(matches(q.search));
  if (q.city_id) {
    const city = cityById(Number(q.city_id)), d = Number(q.distance) || 0;
    if (!city) return fail(res, 404, 'City not found');
    list = list.filter(it => (d > 0 ? km(city, cityById(it.city_id)) <= d : it.city_id === city.id));
  }
  if (q.next_to) {
    const t = Date.parse(q.next_to);
    if (isNaN(t)) return fail(res, 400, 'Invalid next_to');
    list = list.filter(it => Date.parse(it.created_at) < t);
  }
  ok(res, newest(list).slice(0, PAGE_SIZE).map(it => itemJson(req, it, viewer)));
});
app.get('/api/v2/items/:id', user, (req, res) => {
  const it = itemById(Number(req.params.id));
  return it ? ok(res, itemJson(req, it, req.me)) : fail(res, 404, 'Item not found');
});
app.post('/api/v1/items/:id/methodName=addLike', user, (req, res) => {
  const it = itemById(Number(req.params.id));
  if (!it) return fail(res, 404, 'Item not found');
  if (!isLiked(req.me, it)) db.likes.push({ user_id: req.me.id, item_id: it.id, seq: newId('like') });
  ok(res, 'Like added');
});
app.post('/api/v1/items/:id/methodName=deleteLike', user, (req, res) => {
  db.likes = db.likes.filter(l => !(l.user_id === req.me.id && l.item_id === Number(req.params.id)));
  ok(res, 'Like removed');
});
app.post('/api/v2/users/myself/methodName=getLikedItems', user, (req, res) => {
  const liked = db.likes.filter(l => l.user_id === req.me.id).sort((a, b) => b.seq - a.seq).map(l => itemById(l.item_id));
  ok(res, liked.filter(it => it && matches(body(req).search_string)(it)).map(it => itemJson(req, it, req.me)));
});
app.get('/api/v2/users/myself/items', user, (req, res) => {
  ok(res, newest(db.items.filter(i => i.owner_id === req.me.id)).map(it => itemJson(req, it, req.me)));
});
function deleteItem(it) { // conversations about it stay (their item becomes null)
  db.items = db.items.filter(i => i !== it);
  db.likes = db.likes.filter(l => l.item_id !== it.id);
}
app.delete('/api/v1/items/:id', user, (req, res) => {
  const it = itemById(Number(req.params.id));
  if (!it || it.owner_id !== req.me.id) return fail(res, 404, 'Item not found');
  deleteItem(it);
  ok(res, 'Item deleted');
});

// ---- items to review ----
function readReviewForm(req, res) { // multipart: text part "item" (JSON) + file parts itemImage0..5; null after an error
  const bad = msg => (fail(res, 400, msg), null);
  let item;
  try { item = JSON.parse(body(req).item); } catch (e) { return bad('Part "item" must be JSON'); }
  if (!item || typeof item.title !== 'string' || !item.title.trim()) return bad('Title is required');
  const city = item.city && cityById(item.city.id);
  if (!city) return bad('Unknown city');
  const files = (req.files || []).filter(f => /^itemImage[0-5]$/.test(f.fieldname)).sort((a, b) => a.fieldname.localeCompare(b.fieldname));
  if (!files.length) return bad('At least one image is required');
  return { item, fields: { title: item.title, description: item.description ?? null, city_id: city.id, images: files.map(storeImage) } };
}
app.post('/api/v2/itemstoreview', user, upload, (req, res) => {
  const form = readReviewForm(req, res);
  if (!form) return;
  const target = form.item.item_to_update && itemById(form.item.item_to_update.id); // only its id is used
  if (form.item.item_to_update && (!target || target.owner_id !== req.me.id)) return fail(res, 404, 'Item to update not found');
  const r = { id: newId('review'), ...form.fields, created_at: now(), owner_id: req.me.id, item_to_update_id: target ? target.id : null };
  db.reviews.push(r);
  ok(res, reviewJson(req, r, req.me));
});
app.post('/api/v2/itemstoreview/:id/methodName=update', user, upload, (req, res) => {
  const r = db.reviews.find(x => x.id === Number(req.params.id) && x.owner_id === req.me.id);
  if (!r) return fail(res, 404, 'Item to review not found');
  const form = readReviewForm(req, res);
  if (!form) return;
  Object.assign(r, form.fields); // title, description, city and the whole image set; id and item_to_update kept
  ok(res, reviewJson(req, r, req.me));
});
app.get('/api/v2/users/myself/itemstoreview', user, (req, res) => {
  ok(res, newest(db.reviews.filter(r => r.owner_id === req.me.id)).map(r => reviewJson(req, r, req.me)));
});
app.delete('/api/v1/itemstoreview/:id', user, (req, res) => {
  const r = db.reviews.find(x => x.id === Number(req.params.id) && x.owner_id === req.me.id);
  if (!r) return fail(res, 404, 'Item to review not found');
  db.reviews = db.reviews.filter(x => x !== r);
  ok(res, 'Item to review deleted');
});
// Operator calls: the moderation the real backend does. Approval publishes a new item, or applies
// the changes to item_to_update (published as new if that item was deleted meanwhile).
app.post('/operator/itemstoreview/:id/:action', (req, res) => {
  const r = db.reviews.find(x => x.id === Number(req.params.id));
  if (!r || !['approve', 'refuse'].includes(req.params.action)) return fail(res, 404, 'Item to review not found');
  db.reviews = db.reviews.filter(x => x !== r);
  if (req.params.action === 'refuse') return ok(res, 'Item to review refused');
  const fields = { title: r.title, description: r.description, city_id: r.city_id, images: r.images };
  let it = itemById(r.item_to_update_id);
  if (it) Object.assign(it, fields);
  else db.items.push((it = { id: newId('item'), ...fields, created_at: now(), owner_id: r.owner_id }));
  ok(res, itemJson(req, it, null));
});

// ---- chat ----
const myConversation = (req, res) => {
  const c = db.conversations.find(x => x.id === Number(req.params.id) && x.user_ids.includes(req.me.id));
  if (!c) fail(res, 404, 'Conversation not found');
  return c;
};
app.get('/api/v2/chat/conversations', user, (req, res) => {
  const item = itemById(Number(req.query.item_id)), other = userById(Number(req.query.other_partecipant_id));
  if (!item) return fail(res, 404, 'Item not found');
  if (!other || other.deleted || other.id === req.me.id) return fail(res, 404, 'User not found');
  let c = db.conversations.find(x => x.item_id === item.id && x.user_ids.includes(req.me.id) && x.user_ids.includes(other.id));
  if (!c) {
    c = { id: newId('conversation'), item_id: item.id, user_ids: [req.me.id, other.id], created_at: now(), read: {}, cleared: {}, hidden: {} };
    db.conversations.push(c);
  }
  delete c.hidden[req.me.id];
  ok(res, conversationJson(req, c, req.me));
});
app.get('/api/v2/users/myself/conversations', user, (req, res) => {
  ok(res, db.conversations.filter(c => c.user_ids.includes(req.me.id) && !c.hidden[req.me.id]).map(c => conversationJson(req, c, req.me)));
});
app.get('/api/v1/chat/conversations/:id/messages', user, (req, res) => {
  const c = myConversation(req, res);
  if (c) ok(res, visibleMessages(c, req.me).map(messageJson));
});
app.post('/api/v1/chat/conversations/:id/messages', user, (req, res) => {
  const c = myConversation(req, res);
  if (!c) return;
  if (!itemById(c.item_id)) return fail(res, 410, 'The item has been deleted');
  const { payload, type } = body(req);
  if (typeof payload !== 'string' || !payload) return fail(res, 400, 'payload is required');
  const m = { id: newId('message'), conversation_id: c.id, sender_id: req.me.id, type: type || 'Text', payload, created_at: now() };
  db.messages.push(m);
  c.hidden = {}; // a new message brings a deleted conversation back for both
  const recipient = c.user_ids.find(id => id !== req.me.id);
  chat.to(String(recipient)).emit('NEW_MESSAGE_RECEIVED', JSON.stringify({ conversationID: String(c.id) }));
  ok(res, messageJson(m));
});
app.post('/api/v1/chat/conversations/:id/messages/methodName=getNewReceivedMessages', user, (req, res) => {
  const c = myConversation(req, res), after = Number(body(req).lastMessageIdReceived) || 0;
  if (c) ok(res, visibleMessages(c, req.me).filter(m => m.sender_id !== req.me.id && m.id > after).map(messageJson));
});
app.put('/api/v1/users/myself/conversations/:id', user, (req, res) => {
  const c = myConversation(req, res);
  if (!c) return;
  const last = db.messages.filter(m => m.conversation_id === c.id).pop();
  const upTo = Number((body(req).last_message || {}).id) || (last ? last.id : 0);
  c.read[req.me.id] = Math.max(c.read[req.me.id] || 0, upTo);
  ok(res, 'Conversation updated');
});
function hideConversation(c, me) { // for me only: unlisted, and its old messages no longer shown to me
  const last = db.messages.filter(m => m.conversation_id === c.id).pop();
  c.hidden[me.id] = true;
  c.cleared[me.id] = c.read[me.id] = last ? last.id : 0;
}
app.delete('/api/v1/users/myself/conversations/:id', user, (req, res) => {
  const c = myConversation(req, res);
  if (!c) return;
  hideConversation(c, req.me);
  ok(res, 'Conversation deleted');
});
app.post('/api/v1/users/myself/conversations/methodName=deleteAllConversationsAboutItem', user, (req, res) => {
  const itemId = Number(body(req).item_id);
  db.conversations.filter(c => c.item_id === itemId && c.user_ids.includes(req.me.id)).forEach(c => hideConversation(c, req.me));
  ok(res, 'Conversations deleted');
});

// ---- fallbacks ----
app.use((req, res) => fail(res, 404, `No route ${req.method} ${req.path}`));
app.use((err, req, res, next) => fail(res, err.status || err.statusCode || (err instanceof multer.MulterError ? 400 : 500), err.message));

server.listen(PORT, '127.0.0.1', () => console.log(`LISTENING ${server.address().port}`));
