// The engine as the service runs it: the bridge, the microphone and WebRTC are played here.
import { test } from 'node:test';
import assert from 'node:assert/strict';

const sent = [];
const states = [];
const connections = [];
let failed = 0;
let ready = 0;
let joinAnswer = { ok: true, value: { self: 'me', peers: [{ id: 'p2', name: 'Bea' }], since: 4 } };
const track = { enabled: true, stopped: false, stop() { this.stopped = true; } };

globalThis.window = {
  ChavitoNativeAudio: {
    ready: () => { ready++; },
    failed: () => { failed++; },
    state: (json) => states.push(JSON.parse(json)),
    request(id, path, body) {
      sent.push({ path, body: JSON.parse(body) });
      const value = path === 'social/voice/ice' ? { iceServers: [] }
        : path.startsWith('social/voice/poll') ? { events: [], since: 4 } : { ok: true };
      const answer = path === 'social/voice/join' ? joinAnswer : { ok: true, value };
      setImmediate(() => window.nativeAudioResult(id, answer));
    },
  },
};
Object.defineProperty(globalThis, 'navigator', {
  configurable: true,
  value: { mediaDevices: { getUserMedia: async () => ({ getTracks: () => [track] }) } },
});
globalThis.RTCPeerConnection = class {
  constructor() { this.tracks = []; this.closed = false; connections.push(this); }
  addTrack(added) { this.tracks.push(added); }
  async createOffer() { return { type: 'offer', sdp: 'v=0' }; }
  async setLocalDescription(value) { this.localDescription = value; }
  close() { this.closed = true; }
};

await import('../../main/assets/native-audio.mjs');
const voice = window.nativeVoice;
const last = () => states[states.length - 1];

test('start joins and offers, mute and deafen toggle, stop leaves', async () => {
  assert.equal(ready, 1);
  await voice.start('L'.repeat(32), { replace: true });
  assert.deepEqual(sent.find((call) => call.path === 'social/voice/join').body, { lobby: 'L'.repeat(32), replace: true });
  const offer = sent.find((call) => call.path === 'social/voice/signal').body;
  assert.deepEqual(offer, { to: 'p2', type: 'offer', data: { type: 'offer', sdp: 'v=0' } });
  assert.deepEqual(connections[0].tracks, [track]);
  assert.equal(last().active, true);
  assert.match(last().message, /2 personas/);

  voice.mute();
  assert.equal(last().muted, true);
  assert.equal(track.enabled, false);
  voice.deafen();
  assert.equal(last().deafened, true);

  await voice.stop();
  assert.ok(sent.some((call) => call.path === 'social/voice/leave'));
  assert.ok(track.stopped && connections[0].closed);
  assert.deepEqual(last(), { active: false, muted: false, deafened: false, message: 'Fuera de llamada' });
});

test('a 409 from join rejects start with the hub message and reports the failure', async () => {
  joinAnswer = { ok: false, value: null, message: 'Ya estás en la voz desde otro dispositivo.', status: 409 };
  track.stopped = false;
  const error = await voice.start('L'.repeat(32), {}).catch((rejected) => rejected);
  assert.equal(error.message, 'Ya estás en la voz desde otro dispositivo.');
  assert.equal(error.status, 409);
  assert.ok(track.stopped);
  window.nativeVoiceError(error);
  assert.equal(failed, 1);
  assert.deepEqual(last(), { active: false, muted: false, deafened: false, message: error.message });
});
