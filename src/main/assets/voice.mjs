// Cliente de voz del lobby: WebRTC entre pares, con la señalización del hub.
const wait = (ms) => new Promise((resolve) => setTimeout(resolve, ms));
const description = (value) => ({ type: value.type, sdp: value.sdp });

export function createVoice(request, report) {
  let call = null;
  let muted = false;
  let deafened = false;

  const summary = () => {
    if (!call) return 'Fuera de llamada';
    const count = call.peers.size + 1;
    return count === 1 ? 'En llamada · solo vos' : `En llamada · ${count} personas`;
  };
  const publish = (message = summary()) => report({ active: call !== null, muted, deafened, message });
  const signal = (to, type, data) => request('social/voice/signal', { to, type, data });

  function connect(current, id, offer) {
    const pc = new RTCPeerConnection({ iceServers: current.iceServers });
    const peer = { pc, audio: null };
    current.peers.set(id, peer);
    for (const track of current.mic.getTracks()) pc.addTrack(track, current.mic);
    pc.onicecandidate = (event) => {
      if (event.candidate) signal(id, 'candidate', event.candidate.toJSON()).catch(() => {});
    };
    pc.ontrack = (event) => {
      peer.audio = peer.audio || new Audio();
      peer.audio.srcObject = event.streams[0];
      peer.audio.muted = deafened;
      peer.audio.play().catch(() => {});
    };
    if (offer) {
      return pc.createOffer()
        .then((local) => pc.setLocalDescription(local))
        .then(() => signal(id, 'offer', description(pc.localDescription)))
        .then(() => peer);
    }
    return Promise.resolve(peer);
  }

  function close(current, id) {
    const peer = current.peers.get(id);
    if (!peer) return;
    current.peers.delete(id);
    peer.pc.close();
    if (peer.audio) peer.audio.srcObject = null;
  }

  // The newcomer makes the offers; the ones already in the call answer them.
  async function handle(current, { from, type, data }) {
    if (type === 'leave') {
      close(current, from);
    } else if (type === 'offer') {
      close(current, from);
      const { pc } = await connect(current, from, false);
      await pc.setRemoteDescription(data);
      await pc.setLocalDescription(await pc.createAnswer());
      await signal(from, 'answer', description(pc.localDescription));
    } else if (type === 'answer' && current.peers.has(from)) {
      await current.peers.get(from).pc.setRemoteDescription(data);
    } else if (type === 'candidate' && current.peers.has(from)) {
      await current.peers.get(from).pc.addIceCandidate(data);
    }
    if (call === current) publish();
  }

  async function poll(current) {
    while (call === current) {
      let answer;
      try {
        answer = await request(`social/voice/poll?since=${current.since}`);
      } catch (error) {
        if (call === current) await stop(error.status === 401 ? 'Tu sesión venció. Volvé a conectarte.' : 'Se cortó la llamada.');
        return;
      }
      if (call !== current) return;
      current.since = answer.since;
      for (const event of answer.events) await handle(current, event).catch(() => {});
      if (answer.events.length === 0) await wait(1000);
    }
  }

  async function start(lobby, { replace = false } = {}) {
    if (call) return;
    const { iceServers = [] } = await request('social/voice/ice');
    const mic = await navigator.mediaDevices.getUserMedia({ audio: true });
    let joined;
    try {
      joined = await request('social/voice/join', { lobby, replace: replace === true });
    } catch (error) {
      for (const track of mic.getTracks()) track.stop();
      throw error;
    }
    muted = false;
    deafened = false;
    const current = { since: joined.since, mic, iceServers, peers: new Map(), beat: null };
    call = current;
    current.beat = setInterval(() => {
      request('social/voice/heartbeat', {}).catch((error) => {
        if (error.status === 401 && call === current) stop('Tu sesión venció. Volvé a conectarte.');
      });
    }, 10000);
    for (const peer of joined.peers) await connect(current, peer.id, true).catch(() => {});
    publish();
    poll(current);
  }

  async function stop(message = 'Fuera de llamada') {
    const current = call;
    call = null;
    if (current) {
      clearInterval(current.beat);
      for (const id of [...current.peers.keys()]) close(current, id);
      for (const track of current.mic.getTracks()) track.stop();
      await request('social/voice/leave', {}).catch(() => {});
    }
    muted = false;
    deafened = false;
    publish(message);
  }

  function mute() {
    if (!call) return;
    muted = !muted;
    for (const track of call.mic.getTracks()) track.enabled = !muted;
    publish();
  }

  function deafen() {
    if (!call) return;
    deafened = !deafened;
    for (const peer of call.peers.values()) if (peer.audio) peer.audio.muted = deafened;
    publish();
  }

  return { start, stop, mute, deafen };
}
