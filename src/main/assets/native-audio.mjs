// Puente entre el motor de voz y LobbyOverlayService (ChavitoNativeAudio).
import { createVoice } from './voice.mjs';

const bridge = window.ChavitoNativeAudio;
const waiting = new Map();
let next = 1;

// Every API call goes through the service; nativeAudioResult settles it by id.
function request(path, body = null) {
  const id = next++;
  return new Promise((resolve, reject) => {
    waiting.set(id, { resolve, reject });
    bridge.request(id, path, body === null ? null : JSON.stringify(body));
  });
}

window.nativeAudioResult = (id, payload) => {
  const entry = waiting.get(id);
  if (!entry) return;
  waiting.delete(id);
  if (payload && payload.ok) {
    entry.resolve(payload.value);
  } else {
    const error = new Error((payload && payload.message) || 'No se pudo completar la solicitud.');
    error.status = payload ? payload.status : 0;
    entry.reject(error);
  }
};

const report = (state) => bridge.state(JSON.stringify(state));

window.nativeVoice = createVoice(request, report);

window.nativeVoiceError = (error) => {
  report({ active: false, muted: false, deafened: false, message: (error && error.message) || String(error) });
  bridge.failed();
};

bridge.ready();
