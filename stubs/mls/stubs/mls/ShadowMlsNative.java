/*
 * Stand-in for the native hellas_mls engine behind gr.peldero.hellas.mlspoc.MlsNative: a Robolectric shadow
 * (robolectric.properties, shadows=) that runs the engine's JSON commands with the JDK's own crypto.
 * Two-member groups: an X25519 key package per joiner, a welcome sealed to it (ephemeral and the creator's
 * credential key, so only the named creator can have made it), AES-GCM messages under keys derived with
 * HKDF-SHA256 from the epoch secret, and update commits that mix a fresh X25519 leaf into the next epoch's
 * secret. Each handle is its own engine; two handles meet only through the welcome and message strings.
 */
package stubs.mls;

import gr.peldero.hellas.mlspoc.MlsNative;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MlsNative.class, isInAndroidSdk = false)
public class ShadowMlsNative {
    private static final Map<Long, Engine> ENGINES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();

    @Implementation
    protected static long newHandle() {
        long h = NEXT.incrementAndGet();
        ENGINES.put(h, new Engine());
        return h;
    }

    @Implementation
    protected static void freeHandle(long handle) {
        ENGINES.remove(handle);
    }

    @Implementation
    protected static String handle(long h, String reqJson) {
        Engine e = ENGINES.get(h);
        if (e == null) return err("BAD_HANDLE", "handle " + h);
        synchronized (e) {
            try {
                return e.run(new JSONObject(reqJson)).toString();
            } catch (Fail f) {
                return err(f.code, f.getMessage());
            } catch (GeneralSecurityException x) {
                return err("DECRYPT", String.valueOf(x));
            } catch (JSONException | IllegalArgumentException x) {
                return err("BAD_REQUEST", String.valueOf(x.getMessage()));
            }
        }
    }

    private static String err(String code, String detail) {
        try {
            return new JSONObject().put("error", code).put("detail", detail).toString();
        } catch (JSONException x) {
            throw new IllegalStateException(x);
        }
    }

    private static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    /** One engine: its whole state is [st], which is what save and load carry. */
    private static final class Engine {
        private JSONObject st = new JSONObject();

        JSONObject run(JSONObject rq) throws GeneralSecurityException, JSONException {
            switch (rq.optString("cmd")) {
                case "version": return new JSONObject().put("engine", "hellas_mls stand-in").put("version", 1);
                case "save": return new JSONObject().put("state", b64(st.toString().getBytes(StandardCharsets.UTF_8)));
                case "load":
                    st = new JSONObject(new String(unb64(rq.getString("state")), StandardCharsets.UTF_8));
                    return who();
                case "init": return init(rq.getString("number"), rq.getString("device"));
                case "kp": return kp();
                case "create": return create(unjson(rq.getString("peer_kp")), rq.getString("peer_identity"), rq.getString("peer_cred"));
                case "join": return join(unjson(rq.getString("welcome")), rq.getString("peer_identity"), rq.getString("peer_cred"));
                case "enc": return new JSONObject().put("msg", frame(rq.getString("group"), live(rq), "app", rq.getString("text")));
                case "dec": return dec(rq.getString("group"), live(rq), unjson(rq.getString("msg")));
                case "update": return update(rq.getString("group"), live(rq));
                case "remove": return remove(rq.getString("group"), live(rq));
                case "epoch": {
                    JSONObject g = group(rq);
                    return new JSONObject().put("epoch", g.getLong("epoch")).put("active", g.getBoolean("active"))
                        .put("members", g.getJSONArray("members"));
                }
                default: throw new Fail("BAD_REQUEST", "unknown cmd " + rq.optString("cmd"));
            }
        }

        private JSONObject who() throws JSONException {
            return new JSONObject().put("identity", st.optString("identity")).put("cred", st.optString("cred"));
        }

        private String me() {
            String id = st.optString("identity");
            if (id.isEmpty()) throw new Fail("NO_IDENTITY", "init first");
            return id;
        }

        /** A fresh identity: the credential is the public half of its X25519 key; earlier groups go. */
        private JSONObject init(String number, String device) throws GeneralSecurityException, JSONException {
            if (number.isEmpty() || device.isEmpty()) throw new Fail("BAD_REQUEST", "number and device");
            KeyPair k = x25519();
            st = new JSONObject().put("identity", "hellas/1/" + number + "/" + device).put("cred", pub(k))
                .put("id_key", priv(k)).put("kps", new JSONObject()).put("groups", new JSONObject());
            return who();
        }

        /** Key package: identity, credential and a one-time X25519 key whose private half stays here. */
        private JSONObject kp() throws GeneralSecurityException, JSONException {
            String me = me();
            KeyPair k = x25519();
            String ref = hex(random(16));
            st.getJSONObject("kps").put(ref, priv(k));
            JSONObject kp = new JSONObject().put("identity", me).put("cred", st.getString("cred"))
                .put("init", pub(k)).put("ref", ref);
            return new JSONObject().put("kp", json64(kp));
        }

        private JSONObject create(JSONObject kp, String peer, String peerCred) throws GeneralSecurityException, JSONException {
            String me = me();
            if (!peer.equals(kp.optString("identity")) || !peerCred.equals(kp.optString("cred"))) {
                throw new Fail("POLICY", "key package is not " + peer + "'s");
            }
            String ref = kp.getString("ref"), init = kp.getString("init");
            KeyPair eph = x25519(), leaf = x25519();
            String id = hex(random(16));
            byte[] secret = random(32);
            byte[] k = hkdf(null, concat(dh(priv(eph), init), dh(st.getString("id_key"), init)), "welcome " + ref);
            JSONObject body = new JSONObject().put("group", id).put("epoch", 1).put("secret", b64(secret))
                .put("from", me).put("to", peer).put("leaf", pub(leaf));
            JSONObject w = new JSONObject().put("ref", ref).put("eph", pub(eph))
                .put("c", b64(seal(k, body.toString(), ref)));
            st.getJSONObject("groups").put(id, newGroup(me, peer, 1, secret, priv(leaf), init));
            return new JSONObject().put("group", id).put("welcome", json64(w)).put("epoch", 1);
        }

        /** Opens a welcome with the key package's private key and the creator's credential. */
        private JSONObject join(JSONObject w, String peer, String peerCred) throws GeneralSecurityException, JSONException {
            String me = me();
            String ref = w.getString("ref");
            String init = st.getJSONObject("kps").optString(ref);
            if (init.isEmpty()) throw new Fail("NO_KEY_PACKAGE", "welcome for an unknown key package");
            JSONObject body;
            try {
                byte[] k = hkdf(null, concat(dh(init, w.getString("eph")), dh(init, peerCred)), "welcome " + ref);
                body = new JSONObject(open(k, w.getString("c"), ref));
            } catch (GeneralSecurityException | IllegalArgumentException x) {
                throw new Fail("POLICY", "welcome not sealed by " + peer);
            }
            if (!peer.equals(body.getString("from")) || !me.equals(body.getString("to"))) {
                throw new Fail("POLICY", "welcome from " + body.getString("from") + " to " + body.getString("to"));
            }
            String id = body.getString("group");
            st.getJSONObject("kps").remove(ref);
            st.getJSONObject("groups").put(id, newGroup(me, peer, body.getLong("epoch"), unb64(body.getString("secret")),
                init, body.getString("leaf")));
            return new JSONObject().put("group", id).put("epoch", body.getLong("epoch"));
        }

        private JSONObject dec(String id, JSONObject g, JSONObject m) throws GeneralSecurityException, JSONException {
            if (!id.equals(m.getString("g"))) throw new Fail("DECRYPT", "message of group " + m.getString("g"));
            long e = g.getLong("epoch");
            if (m.getLong("e") != e) throw new Fail("EPOCH", "message epoch " + m.getLong("e") + ", group epoch " + e);
            String kind = m.getString("k");
            String plain = open(key(id, g, kind, g.getString("peer")), m.getString("c"), id + "/" + e + "/" + kind);
            switch (kind) {
                case "app": return new JSONObject().put("kind", "app").put("text", plain).put("epoch", e);
                case "update": {
                    byte[] ikm = dh(g.getString("leaf"), plain);
                    advance(g, ikm).put("peer_leaf", plain);
                    break;
                }
                case "remove":
                    g.put("active", false).put("members", new JSONArray().put(g.getString("peer"))).put("epoch", e + 1);
                    break;
                default: throw new Fail("DECRYPT", "message kind " + kind);
            }
            return new JSONObject().put("kind", "commit").put("epoch", g.getLong("epoch"));
        }

        /** Self-update: a fresh leaf key whose exchange with the peer's leaf seeds the next epoch. */
        private JSONObject update(String id, JSONObject g) throws GeneralSecurityException, JSONException {
            KeyPair leaf = x25519();
            String commit = frame(id, g, "update", pub(leaf));
            byte[] ikm = dh(priv(leaf), g.getString("peer_leaf"));
            advance(g, ikm).put("leaf", priv(leaf));
            return new JSONObject().put("commit", commit).put("epoch", g.getLong("epoch"));
        }

        private JSONObject remove(String id, JSONObject g) throws GeneralSecurityException, JSONException {
            String commit = frame(id, g, "remove", g.getString("peer"));
            long e = g.getLong("epoch") + 1;
            g.put("active", false).put("members", new JSONArray().put(me())).put("epoch", e);
            return new JSONObject().put("commit", commit).put("epoch", e);
        }

        private JSONObject group(JSONObject rq) throws JSONException {
            JSONObject g = st.has("groups") ? st.getJSONObject("groups").optJSONObject(rq.getString("group")) : null;
            if (g == null) throw new Fail("UNKNOWN_GROUP", rq.getString("group"));
            return g;
        }

        private JSONObject live(JSONObject rq) throws JSONException {
            JSONObject g = group(rq);
            if (!g.getBoolean("active")) throw new Fail("NOT_MEMBER", "group " + rq.getString("group") + " was left");
            return g;
        }

        /** A message or commit under this epoch's key for its sender and kind. */
        private String frame(String id, JSONObject g, String kind, String plain) throws GeneralSecurityException, JSONException {
            long e = g.getLong("epoch");
            byte[] c = seal(key(id, g, kind, me()), plain, id + "/" + e + "/" + kind);
            return json64(new JSONObject().put("g", id).put("e", e).put("k", kind).put("c", b64(c)));
        }
    }

    private static JSONObject newGroup(String me, String peer, long epoch, byte[] secret, String leaf, String peerLeaf)
            throws JSONException {
        return new JSONObject().put("peer", peer).put("epoch", epoch).put("secret", b64(secret)).put("leaf", leaf)
            .put("peer_leaf", peerLeaf).put("active", true).put("members", new JSONArray().put(me).put(peer));
    }

    private static byte[] key(String id, JSONObject g, String kind, String sender) throws GeneralSecurityException, JSONException {
        return hkdf(unb64(g.getString("secret")), id.getBytes(StandardCharsets.UTF_8), kind + " " + sender + " " + g.getLong("epoch"));
    }

    /** Next epoch: secret = HKDF(salt = old secret, ikm). */
    private static JSONObject advance(JSONObject g, byte[] ikm) throws GeneralSecurityException, JSONException {
        long e = g.getLong("epoch") + 1;
        byte[] s = hkdf(unb64(g.getString("secret")), ikm, "epoch " + e);
        return g.put("secret", b64(s)).put("epoch", e);
    }

    // --- crypto: X25519 from SunEC, HKDF over HMAC-SHA256, AES-256-GCM ---

    private static final SecureRandom RNG = new SecureRandom();

    private static KeyPair x25519() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair();
    }

    private static byte[] dh(String privB64, String pubB64) throws GeneralSecurityException {
        KeyFactory kf = KeyFactory.getInstance("X25519", "SunEC");
        KeyAgreement ka = KeyAgreement.getInstance("X25519", "SunEC");
        ka.init(kf.generatePrivate(new PKCS8EncodedKeySpec(unb64(privB64))));
        ka.doPhase(kf.generatePublic(new X509EncodedKeySpec(unb64(pubB64))), true);
        return ka.generateSecret();
    }

    private static byte[] hkdf(byte[] salt, byte[] ikm, String info) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt == null ? new byte[32] : salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info.getBytes(StandardCharsets.UTF_8));
        return mac.doFinal(new byte[] {1});
    }

    private static byte[] seal(byte[] key, String plain, String aad) throws GeneralSecurityException {
        byte[] iv = random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return concat(iv, c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String open(byte[] key, String sealedB64, String aad) throws GeneralSecurityException {
        byte[] b = unb64(sealedB64);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, b, 0, 12));
        c.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return new String(c.doFinal(b, 12, b.length - 12), StandardCharsets.UTF_8);
    }

    private static String pub(KeyPair k) {
        return b64(k.getPublic().getEncoded());
    }

    private static String priv(KeyPair k) {
        return b64(k.getPrivate().getEncoded());
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] unb64(String s) {
        return Base64.getDecoder().decode(s);
    }

    private static String json64(JSONObject o) {
        return b64(o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject unjson(String b64) throws JSONException {
        return new JSONObject(new String(unb64(b64), StandardCharsets.UTF_8));
    }
}
