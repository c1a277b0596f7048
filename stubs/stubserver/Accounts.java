// Stand-in for the app server's accounts and wallet: users, SMS codes (the SMS gateway is a plain stand-in that keeps
// and prints each code), log-in tokens, profiles, avatars, passwords, push setting, the customer-service desk, wallet
// balance and records, draw-cash, banks and bank cards, and coupons.
package stubserver;

import stubserver.StubServer.J;
import stubserver.StubServer.Req;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static stubserver.StubServer.money;
import static stubserver.StubServer.now;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.page;
import static stubserver.StubServer.refuse;

final class Accounts {

    private static final long CODE_LIFETIME = 10 * 60 * 1000L;

    static final class User {
        int id;
        String phone;
        String password;
        String walletPwd = "";
        String token;
        String name = "";
        String gender = "";
        String email = "";
        String province = "";
        String city = "";
        String photo;
        String shareCode;
        boolean push = true;
        String im;
        String imPwd;
        String subAccount;
        String subToken;
        double balance;
        Staff desk;
        int uploads;
        final Set<Integer> follows = new LinkedHashSet<Integer>();
    }

    static final class Staff {
        String name;
        String im;
        String phone;
    }

    static final class Bank {
        int id;
        String name;
    }

    /** What a new user (or an inviter) is given: an opening balance and coupons valid for some days. */
    static final class Welcome {
        double balance;
        List<Double> coupons = new ArrayList<Double>();
        int days;
    }

    static final class Record {
        int id;
        int userId;
        String type;
        double amount;
        String time;
    }

    static final class Coupon {
        int id;
        int userId;
        double value;
        String start;
        String expire;
        boolean used;
    }

    static final class Card {
        int id;
        int userId;
        int bankId;
        int typeId;
        String holder;
        String number;
    }

    private final StubServer server;
    private final Random random = new Random();
    final List<User> users = new ArrayList<User>();
    final List<Record> records = new ArrayList<Record>();
    final List<Coupon> coupons = new ArrayList<Coupon>();
    private final List<Card> cards = new ArrayList<Card>();
    private int cardIds;
    /** Codes by phone and type ("phone/1"): the code and when it runs out. */
    private final Map<String, Object[]> codes = new HashMap<String, Object[]>();
    final Map<String, String> lastCode = new HashMap<String, String>();

    Accounts(StubServer server) {
        this.server = server;
        server.route("GetVerificationCode", this::sendCode);
        server.route("RegisterPhone", this::register);
        server.route("Login", this::login);
        server.route("ForgotPwd", this::forgotPwd);
        server.route("ChangePwd", this::changePwd);
        server.route("ChangeWalletPwd", this::changeWalletPwd);
        server.route("U_ViewSelfInfo", this::selfInfo);
        server.route("U_RegisterUser", this::editProfile);
        server.route("Upload", this::upload);
        server.route("PushMsgSetting", this::pushSetting);
        server.route("GetCustomerServiceStaff", this::deskStaff);
        server.route("CheckWalletBalance", this::balance);
        server.route("U_GetConsumingRecords", this::recordList);
        server.route("DrawCash", this::drawCash);
        server.route("GetBankList", this::bankList);
        server.route("AddBankCard", this::addCard);
        server.route("ViewSelfBankCard", this::cardList);
        server.route("DeleteBankCard", this::deleteCard);
        server.route("U_GetCoupons", this::couponList);
    }

    User byToken(String token) {
        for (User user : users) {
            if (token != null && token.equals(user.token)) {
                return user;
            }
        }
        return null;
    }

    User byPhone(String phone) {
        for (User user : users) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    /** Moves money in or out of a wallet and keeps the record of it. */
    void move(User user, String type, double amount) {
        user.balance = money(user.balance + amount);
        Record record = new Record();
        record.id = records.size() + 1;
        record.userId = user.id;
        record.type = type;
        record.amount = money(amount);
        record.time = now();
        records.add(record);
    }

    /** A usable coupon of this user, by the CouponId the app sent; null when none was sent. */
    Coupon coupon(User user, String id) {
        if (id.isEmpty()) {
            return null;
        }
        for (Coupon coupon : coupons) {
            if (String.valueOf(coupon.id).equals(id) && coupon.userId == user.id) {
                if (coupon.used || coupon.expire.compareTo(now().substring(0, 10)) < 0) {
                    throw refuse("代金券已使用或已过期");
                }
                return coupon;
            }
        }
        throw refuse("代金券不存在");
    }

    private void give(User user, Welcome welcome) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String start = day.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, welcome.days);
        for (Double value : welcome.coupons) {
            Coupon coupon = new Coupon();
            coupon.id = coupons.size() + 1;
            coupon.userId = user.id;
            coupon.value = value;
            coupon.start = start;
            coupon.expire = day.format(calendar.getTime());
            coupons.add(coupon);
        }
        if (welcome.balance > 0) {
            move(user, "赠送", welcome.balance);
        }
    }

    private J sendCode(Req req) {
        String phone = req.str("PhoneNumber");
        int type = req.integer("VerificationCodeType", 1);
        if (!phone.matches("1\\d{10}")) {
            throw refuse("手机号码格式错误");
        } else if (type == 1 && byPhone(phone) != null) {
            throw refuse("该手机号已注册");
        } else if (type == 2 && byPhone(phone) == null) {
            throw refuse("该手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone + "/" + type, new Object[] {code, System.currentTimeMillis() + CODE_LIFETIME});
        lastCode.put(phone, code);
        System.out.println("[stubserver] SMS to " + phone + ": 验证码 " + code);
        return ok("验证码已发送");
    }

    /** Takes a code that was sent to this phone for this purpose; false when it is wrong or has run out. */
    private boolean takeCode(String phone, int type, String code) {
        Object[] sent = codes.get(phone + "/" + type);
        if (sent == null || !sent[0].equals(code) || (Long) sent[1] < System.currentTimeMillis()) {
            return false;
        }
        codes.remove(phone + "/" + type);
        return true;
    }

    private J register(Req req) {
        String phone = req.str("Phone");
        String password = req.str("Password");
        String invite = req.str("ShareCode");
        User inviter = null;
        for (User user : users) {
            if (user.shareCode.equalsIgnoreCase(invite)) {
                inviter = user;
            }
        }
        String refusal = null;
        if (byPhone(phone) != null) {
            refusal = "该手机号已注册";
        } else if (password.isEmpty()) {
            refusal = "密码不能为空";
        } else if (!invite.isEmpty() && inviter == null) {
            refusal = "邀请码不存在";
        } else if (!takeCode(phone, 1, req.str("VerificationCode"))) {
            refusal = "验证码错误或已过期";
        }
        if (refusal != null) {
            return new J().with("Status", 2).with("Msg", refusal).with("Token", "");
        }
        User user = new User();
        user.id = users.size() + 1;
        user.phone = phone;
        user.password = password;
        user.token = UUID.randomUUID().toString().replace("-", "");
        user.shareCode = String.format("DL%05d", user.id);
        user.photo = server.picture("/upload/avatar/default.png");
        user.im = String.format("u%07d", user.id);
        user.imPwd = user.token.substring(0, 8);
        user.subAccount = "sub" + user.im;
        user.subToken = user.token.substring(8, 24);
        List<Staff> desk = server.seed.desk;
        user.desk = desk.get(user.id % desk.size());
        users.add(user);
        give(user, server.seed.newUser);
        if (inviter != null) {
            give(inviter, server.seed.inviter);
        }
        return ok("注册成功").with("Token", user.token);
    }

    private J login(Req req) {
        User user = byPhone(req.str("LoginName"));
        if (user == null || !user.password.equals(req.str("Pwd"))) {
            throw refuse("用户名或密码错误");
        }
        user.token = UUID.randomUUID().toString().replace("-", "");
        return ok("登录成功").with("MemberId", String.valueOf(user.id)).with("Token", user.token)
                .with("MemberName", user.name.isEmpty() ? user.phone : user.name).with("Phone", user.phone)
                .with("ShareCode", user.shareCode).with("IsPush", user.push)
                .with("CustomerStaffName", user.desk.name).with("CustomerCloopenVoipAccount", user.desk.im)
                .with("CustomerContactPhone", user.desk.phone)
                .with("CloopenVoipAccount", user.im).with("CloopenVoipPassword", user.imPwd)
                .with("CloopenSubAccount", user.subAccount).with("CloopenSubToken", user.subToken);
    }

    private J forgotPwd(Req req) {
        User user = byPhone(req.str("Phone"));
        if (user == null) {
            throw refuse("该手机号未注册");
        } else if (req.str("NewPwd").isEmpty()) {
            throw refuse("新密码不能为空");
        } else if (!takeCode(user.phone, 2, req.str("VerificationCode"))) {
            throw refuse("验证码错误或已过期");
        }
        user.password = req.str("NewPwd");
        return ok("修改成功");
    }

    private J changePwd(Req req) {
        User user = req.user();
        if (!user.password.equals(req.str("Pwd"))) {
            throw refuse("原密码错误");
        } else if (req.str("NewPwd").isEmpty()) {
            throw refuse("新密码不能为空");
        }
        user.password = req.str("NewPwd");
        return ok("修改密码成功");
    }

    private J changeWalletPwd(Req req) {
        User user = req.user();
        if (!user.password.equals(req.str("LoginPwd"))) {
            throw refuse("登录密码错误");
        } else if (!req.str("NewPwd").matches("\\d{6}")) {
            throw refuse("钱包密码须为6位数字");
        }
        user.walletPwd = req.str("NewPwd");
        return ok("修改成功");
    }

    private J selfInfo(Req req) {
        User user = req.user();
        return ok("").with("UserId", String.valueOf(user.id)).with("HeadPhotoUrl", user.photo).with("UserName", user.name)
                .with("Gender", user.gender).with("Email", user.email).with("Province", user.province)
                .with("City", user.city).with("CustomerContactPhone", user.desk.phone);
    }

    private J editProfile(Req req) {
        User user = req.user();
        if (req.str("UserName").isEmpty()) {
            throw refuse("姓名不能为空");
        }
        user.name = req.str("UserName");
        user.gender = req.str("Gender");
        user.email = req.str("Email");
        user.province = req.str("Province");
        user.city = req.str("City");
        return ok("保存成功");
    }

    private J upload(Req req) {
        User user = req.user();
        byte[] avatar = req.files.get("avatar");
        if (avatar == null || avatar.length == 0) {
            throw refuse("没有上传文件");
        }
        String path = "/upload/avatar/" + user.id + "_" + (++user.uploads) + ".jpg";
        server.files.put(path, avatar);
        user.photo = StubServer.HOST + path;
        return ok("已上传").with("HeadPhotoUrl", user.photo);
    }

    private J pushSetting(Req req) {
        User user = req.user();
        user.push = Boolean.parseBoolean(req.str("push"));
        return ok(user.push ? "已开启推送" : "已关闭推送");
    }

    private J deskStaff(Req req) {
        User user = req.user();
        return ok("").with("StaffName", user.desk.name).with("CloopenVoipAccount", user.desk.im);
    }

    private J balance(Req req) {
        return ok("").with("Balance", req.user().balance);
    }

    private J recordList(Req req) {
        User user = req.user();
        List<J> list = new ArrayList<J>();
        for (Record record : records) {
            if (record.userId == user.id) {
                list.add(new J().with("RecordId", record.id).with("Type", record.type).with("Amount", record.amount)
                        .with("RecordTime", record.time));
            }
        }
        Collections.reverse(list);
        return ok("").with("RecordList", page(list, req));
    }

    private J drawCash(Req req) {
        User user = req.user();
        double amount = money(req.number("amount"));
        Card card = card(user, req.str("bankCardId"));
        if (user.walletPwd.isEmpty()) {
            throw refuse("请先设置钱包密码");
        } else if (!user.walletPwd.equals(req.str("WalletPwd"))) {
            throw refuse("钱包密码错误");
        } else if (amount <= 0) {
            throw refuse("提取金额须大于0");
        } else if (amount > user.balance) {
            throw refuse("余额不足");
        }
        move(user, "提现至" + bank(card.bankId).name + "(" + card.number.substring(card.number.length() - 4) + ")", -amount);
        return ok("提现申请已提交");
    }

    private J bankList(Req req) {
        List<J> list = new ArrayList<J>();
        for (Bank bank : server.seed.banks) {
            list.add(new J().with("BankId", String.valueOf(bank.id)).with("BankName", bank.name));
        }
        return ok("").with("BankList", list);
    }

    private Bank bank(int id) {
        for (Bank bank : server.seed.banks) {
            if (bank.id == id) {
                return bank;
            }
        }
        throw refuse("银行不存在");
    }

    private Card card(User user, String id) {
        for (Card card : cards) {
            if (String.valueOf(card.id).equals(id) && card.userId == user.id) {
                return card;
            }
        }
        throw refuse("银行卡不存在");
    }

    private J addCard(Req req) {
        User user = req.user();
        Card card = new Card();
        card.bankId = bank(req.integer("BankId", 0)).id;
        card.typeId = req.integer("CardTypeId", 0);
        card.holder = req.str("AccountName");
        card.number = req.str("CardNumber").replace(" ", "");
        if (card.holder.isEmpty()) {
            throw refuse("持卡人不能为空");
        } else if (!card.number.matches("\\d{15,19}")) {
            throw refuse("卡号格式错误");
        } else if (card.typeId < 1 || card.typeId > server.seed.cardTypes.size()) {
            throw refuse("请选择卡类型");
        }
        for (Card other : cards) {
            if (other.userId == user.id && other.number.equals(card.number)) {
                throw refuse("该卡已绑定");
            }
        }
        card.id = ++cardIds;
        card.userId = user.id;
        cards.add(card);
        return ok("添加成功");
    }

    private J cardList(Req req) {
        User user = req.user();
        List<J> list = new ArrayList<J>();
        for (Card card : cards) {
            if (card.userId == user.id) {
                list.add(new J().with("MemberBankCardId", String.valueOf(card.id)).with("AccountName", card.holder)
                        .with("BankName", bank(card.bankId).name).with("CardType", server.seed.cardTypes.get(card.typeId - 1))
                        .with("CardNumber", card.number));
            }
        }
        return ok("").with("ListBankCard", list);
    }

    private J deleteCard(Req req) {
        cards.remove(card(req.user(), req.str("memberBankCardId")));
        return ok("已解除绑定");
    }

    private J couponList(Req req) {
        User user = req.user();
        boolean available = Boolean.parseBoolean(req.str("Available"));
        String today = now().substring(0, 10);
        List<J> list = new ArrayList<J>();
        for (Coupon coupon : coupons) {
            if (coupon.userId == user.id && (!available || !coupon.used && coupon.expire.compareTo(today) >= 0)) {
                list.add(new J().with("CouponId", String.valueOf(coupon.id)).with("Value", coupon.value)
                        .with("StartedDate", coupon.start).with("ExpiredDate", coupon.expire).with("Used", coupon.used));
            }
        }
        return ok("").with("CouponList", page(list, req));
    }
}
