#!/usr/bin/env python3
"""Writes placeholder art: one plain PNG per drawable that the code (R.drawable.NAME) or a resource
XML (@drawable/NAME) names and src/main/res does not hold yet. Not the real art, which this copy of
the app lacks. One solid shape each: icons, badges and avatars are ovals, everything else a
rectangle. The colour comes from the name (a colour word in it, else a hash), so different things
look different; the two states of a control share a hue, the active one dark, the idle one pale.
Backgrounds that text sits on are pale. An image that is a button or label without text of its own
gets a short word (WORDS) drawn with the 5x7 font below; number atlases read by LabelAtlasText get
their glyphs in fixed cells (ATLASES). A Lottie animation the code names (R.raw.NAME) is the same picture as
plain Lottie JSON. The selectors and the animation list are hand-written XML.
Usage: python3 tools/placeholder_art.py   (from the project folder; writes only missing files)"""
import colorsys, glob, hashlib, json, os, re, struct, zlib

SRC, RES = 'src/main/java', 'src/main/res'

# 5x7 glyphs, one int per row, bit 4 = leftmost pixel.
FONT = {
    '0': (14, 17, 19, 21, 25, 17, 14), '1': (4, 12, 4, 4, 4, 4, 14), '2': (14, 17, 1, 2, 4, 8, 31),
    '3': (31, 2, 4, 2, 1, 17, 14), '4': (2, 6, 10, 18, 31, 2, 2), '5': (31, 16, 30, 1, 1, 17, 14),
    '6': (6, 8, 16, 30, 17, 17, 14), '7': (31, 1, 2, 4, 8, 8, 8), '8': (14, 17, 17, 14, 17, 17, 14),
    '9': (14, 17, 17, 15, 1, 2, 12), 'A': (14, 17, 17, 31, 17, 17, 17), 'B': (30, 17, 17, 30, 17, 17, 30),
    'C': (14, 17, 16, 16, 16, 17, 14), 'D': (28, 18, 17, 17, 17, 18, 28), 'E': (31, 16, 16, 30, 16, 16, 31),
    'F': (31, 16, 16, 30, 16, 16, 16), 'G': (14, 17, 16, 23, 17, 17, 15), 'H': (17, 17, 17, 31, 17, 17, 17),
    'I': (14, 4, 4, 4, 4, 4, 14), 'J': (7, 2, 2, 2, 2, 18, 12), 'K': (17, 18, 20, 24, 20, 18, 17),
    'L': (16, 16, 16, 16, 16, 16, 31), 'M': (17, 27, 21, 21, 17, 17, 17), 'N': (17, 17, 25, 21, 19, 17, 17),
    'O': (14, 17, 17, 17, 17, 17, 14), 'P': (30, 17, 17, 30, 16, 16, 16), 'Q': (14, 17, 17, 17, 21, 18, 13),
    'R': (30, 17, 17, 30, 20, 18, 17), 'S': (15, 16, 16, 14, 1, 1, 30), 'T': (31, 4, 4, 4, 4, 4, 4),
    'U': (17, 17, 17, 17, 17, 17, 14), 'V': (17, 17, 17, 17, 17, 10, 4), 'W': (17, 17, 17, 21, 21, 21, 10),
    'X': (17, 17, 10, 4, 10, 17, 17), 'Y': (17, 17, 17, 10, 4, 4, 4), 'Z': (31, 1, 2, 4, 8, 16, 31),
    ' ': (0,) * 7, ':': (0, 12, 12, 0, 12, 12, 0), ';': (0, 12, 12, 0, 12, 4, 8), ',': (0, 0, 0, 0, 12, 4, 8),
    '.': (0, 0, 0, 0, 0, 12, 12), '/': (0, 1, 2, 4, 8, 16, 0), '-': (0, 0, 0, 31, 0, 0, 0),
    '+': (0, 4, 4, 31, 4, 4, 0), '%': (24, 25, 2, 4, 8, 19, 3), '!': (4, 4, 4, 4, 4, 0, 4),
    '?': (14, 17, 1, 2, 4, 0, 4), '(': (2, 4, 8, 8, 8, 4, 2), ')': (8, 4, 2, 2, 2, 4, 8),
    '<': (2, 4, 8, 16, 8, 4, 2), '=': (0, 0, 31, 0, 31, 0, 0), '>': (8, 4, 2, 1, 2, 4, 8),
    '@': (14, 17, 23, 21, 23, 16, 14),
}

# Words on images that are a button, tab or label with no text of their own.
WORDS = {
    'bank_icon_08online': '08', 'bank_icon_funpay': 'FUNPAY', 'bank_icon_gash': 'GASH', 'bank_icon_iwin': 'IWIN',
    'bank_icon_my_card': 'MYCARD', 'chat_avatar_support': 'CS', 'chat_btn_friend_add_0001': '+',
    'chat_btn_friend_delete_0001': '-', 'chat_float_icon_error': '!', 'battle_chat_float_icon_error': '!',
    'chat_float_release': 'UNDO', 'chat_float_tick': 'OK', 'chat_image_store_btn_cancel': 'X', 'login_btn_close': 'X',
    'chat_input_btn_keyboard': 'KEYS', 'chat_input_btn_sound': 'MIC', 'chat_input_btn_voice': 'TALK',
    'chat_input_btn_release': 'SEND', 'chat_list_icon_fb': 'FB', 'chat_list_icon_phone': 'TEL',
    'chat_memberinfo_black_btn': 'BLOCK', 'chat_memberinfo_chet_btn': 'CHAT', 'chat_memberinfo_delete_btn': 'DEL',
    'chat_memberinfo_plus_btn': '+', 'common_btn_ok_1': 'OK', 'common_btn_ok_2': 'OK',
    'common_dialog_text_100': '100', 'common_dialog_text_agree': 'AGREE', 'common_dialog_text_authorized': 'ALLOW',
    'common_dialog_text_cancel': 'CANCEL', 'common_dialog_text_cancel_2': 'CANCEL', 'common_dialog_text_cancelsend': 'UNSEND',
    'common_dialog_text_comfirm': 'OK', 'common_dialog_text_comfirmdelete': 'DELETE', 'common_dialog_text_continue': 'GO ON',
    'common_dialog_text_continuebind': 'BIND', 'common_dialog_text_delete': 'DELETE', 'common_dialog_text_go': 'GO',
    'common_dialog_text_gocheck': 'CHECK', 'common_dialog_text_gogame': 'PLAY', 'common_dialog_text_goset': 'SET',
    'common_dialog_text_gotostore': 'STORE', 'common_dialog_text_howtouse': 'HOW TO', 'common_dialog_text_iknow2': 'GOT IT',
    'common_dialog_text_know': 'GOT IT', 'common_dialog_text_know2': 'GOT IT', 'common_dialog_text_leave': 'LEAVE',
    'common_dialog_text_phone': 'PHONE', 'common_dialog_text_reconnect': 'RETRY', 'common_dialog_text_register': 'SIGN UP',
    'common_dialog_text_relogin': 'LOGIN', 'common_dialog_text_remove': 'REMOVE', 'common_dialog_text_save': 'SAVE',
    'common_dialog_text_setlater': 'LATER', 'common_dialog_text_start': 'START', 'common_dialog_text_stored': 'TOP UP',
    'common_dialog_text_verificationcode': 'CODE',
    'common_selector_btn_delete_chat': 'DELETE', 'common_selector_btn_delete_friend': 'UNFRIEND',
    'chat_selector_btn_sticker_delete': 'DEL',
    'common_tool_bar_icon_bag': 'BAG', 'common_tool_bar_icon_bank': 'BANK', 'common_tool_bar_icon_chat': 'CHAT',
    'common_tool_bar_icon_game': 'GAME', 'common_tool_bar_icon_bonuses': 'BONUS', 'lobby_btn_store': 'SHOP', 'dialog_phone_bind_teaching': 'BIND PHONE',
    'float_icon_default': 'EVENT',
    'game_flag_activity': 'EVENT', 'game_flag_bf1': 'BF', 'game_flag_bf2': 'BF2', 'game_flag_hot': 'HOT',
    'game_flag_jp1': 'JP', 'game_flag_jp2': 'JP2', 'game_flag_new': 'NEW', 'game_flag_test': 'TEST',
    'game_loading_bulletin_check': 'ON', 'game_setup': 'SET',
    'game_type_all_click': 'ALL', 'game_type_all_unclick': 'ALL', 'game_type_battle_click': 'TABLE',
    'game_type_battle_unclick': 'TABLE', 'game_type_elec_click': 'ELEC', 'game_type_elec_unclick': 'ELEC',
    'game_type_pachin_click': 'PACHI', 'game_type_pachin_unclick': 'PACHI', 'game_type_slot_click': 'SLOT',
    'game_type_slot_unclick': 'SLOT', 'game_type_video_click': 'VIDEO', 'game_type_video_unclick': 'VIDEO',
    'group_1to100_click': '1-100', 'group_1to100_unclick': '1-100', 'group_1to1_click': '1-1', 'group_1to1_unclick': '1-1',
    'group_vip_click': 'VIP', 'group_vip_unclick': 'VIP', 'group_chat': 'GROUP', 'ic_291': 'GIFT', 'ic_launcher': '08',
    'ic_status_gaming': 'PLAY', 'ic_fish_lobby_rank_no1': '1', 'ic_fish_lobby_rank_no2': '2', 'ic_fish_lobby_rank_no3': '3',
    'login_icon_contacts': 'BOOK', 'member_icon_vip_black_big': 'BLACK', 'member_icon_vip_dimond_big': 'DIAM',
    'menu_icon_img_loading_o': 'GAME', 'menu_icon_img_loading_o_h2': 'GAME', 'menu_icon_img_loading_o_v2': 'GAME',
    'menu_icon_img_loading_x': 'X', 'menu_icon_img_loading_x_h2': 'X', 'menu_icon_img_loading_x_v2': 'X',
    'month_offers_select_0001': 'ON', 'new_announcement_banner': 'NEWS', 'night08_comingsoon': 'SOON',
    'night08_live': 'LIVE', 'night08_time': 'TIME', 'off': 'OFF', 'on': 'ON', 'op_reward_default_item': 'GIFT',
    'outside_menu_100_click': '100', 'outside_menu_100_unclick': '100', 'outside_menu_fav_click': 'FAV',
    'outside_menu_fav_unclick': 'FAV', 'outside_menu_vip_click': 'VIP', 'outside_menu_vip_unclick': 'VIP',
    'rank_info': 'INFO', 'rank_list_first_src': '1', 'rank_list_second_src': '2', 'rank_list_third_src': '3',
    'serial_number_ad_event_btn': 'EVENT', 'sticker_icon_ani': 'ANI', 'sticker_icon_expression': ':)',
    'sub_btn_about': 'ABOUT', 'sub_btn_close': 'X', 'sub_btn_next': 'NEXT PERIOD', 'transfer_icon_roster': 'LIST',
    'sub_register_checkbox_1': 'ON', 'system_btn_check_cube_0001': 'ON', 'chat_btn_select_0002': 'ON',
    'system_btn_select_0004': 'ON', 'system_input_icon_leg': 'OK', 'teach_step1_1000': 'STEP 1', 'teach_step1_2000': 'STEP 1',
    'teach_step2': 'STEP 2', 'teach_step13_1000': 'STEP 13', 'teach_step13_2000': 'STEP 13',
    'upgrade_title_black': 'BLACK', 'upgrade_title_diamond': 'DIAMOND', 'upgrade_title_golden': 'GOLD',
    'upgrade_title_platinum': 'PLATINUM', 'upgrade_title_silver': 'SILVER', 'vip_record_01': 'RECORD',
    'vip_record_02': 'RECORD', 'vip_card_btn_info': 'INFO', 'vip_card_btn_spin_info': 'SPIN ?',
    'vip_card_btn_level_info': 'LEVEL ?',
    'vip_level_hight': 'YOU',
    'vip_card_btn_seat': 'SEAT', 'vip_card_btn_first_level_bag': 'VIP BAG', 'vip_card_btn_event': 'EVENT',
    'vip_card_btn_fortune': 'FORTUNE', 'vip_card_btn_login_gift': 'LOGIN GIFT', 'member_data_btn_delete_account': 'DELETE ACCOUNT',
    'member_data_btn_password': 'PASSWORD', 'treasure_title_btn_boxes': 'TREASURE BOXES',
    'treasure_title_btn_virtual': 'VIRTUAL TREASURES', 'treasure_title_btn_gifts': 'GIFT RECORDS',
    'teach_btn_skip': 'SKIP', 'teach_btn_cancel': 'CANCEL', 'teach_btn_enter': 'OK',
    'game_menu_icon_download': 'GET', 'game_menu_icon_rank': 'RANK', 'game_version_btn_delete': 'DELETE', 'honor_icon_video': 'VIDEO',
    'member_correlate_btn_bind_new': 'LINK +',
    'vip_requirement_01': 'NEEDS', 'vip_requirement_02': 'NEEDS', 'vip_rule_01': 'RULES',
    'vip_rule_02': 'RULES', 'chat_icon_voice_normal': ')', 'chat_icon_voice_playing_0001': ')))',
}
# Each game's own picture in the lobby's menu (GameIconMapping.getIconRes): its name, on a hue of its own.
GAME_ICONS = {'menu_icon_img_slot': ('SLOT', 0.0), 'menu_icon_img_fishing': ('FISHING', 0.52),
              'menu_icon_img_mahjong': ('MAHJONG', 0.33), 'menu_icon_img_scratch': ('SCRATCH', 0.13),
              'menu_icon_img_slot_hall': ('SLOT HALL', 0.9), 'menu_icon_img_poker': ('POKER', 0.72),
              'menu_icon_img_bingo': ('BINGO', 0.07), 'menu_icon_img_series_hall': ('SERIES HALL', 0.42),
              'menu_icon_img_mahjong_hall': ('MAHJONG HALL', 0.22), 'menu_icon_img_fish_king': ('FISH KING', 0.62)}
WORDS.update({name: word for name, (word, hue) in GAME_ICONS.items()})
WORDS.update({'outside_menu_click_%d' % i: '1-1' for i in range(6)})
WORDS.update({'outside_menu_unclick_%d' % i: '1-1' for i in range(6)})
WORDS.update({'vip_%d' % i: 'V%d' % i for i in range(1, 7)})
WORDS.update({'member_vip_%d' % i: 'VIP%d' % i for i in range(1, 7)})

# The active image of a control's two states (the other one is the pale partner).
ACTIVE = {'on', 'common_btn_ok_1', 'chat_btn_select_0002', 'system_btn_select_0004', 'month_offers_select_0001',
          'system_btn_check_cube_0001', 'sub_register_checkbox_1', 'game_loading_bulletin_check', 'sticker_page_box_0002',
          'chat_sticker_page_0002', 'vip_rule_01', 'vip_record_01', 'vip_requirement_01', 'chat_icon_voice_playing_0001',
          'chat_input_btn_release'}
# Backgrounds the code puts white words on (PreviewActivity's "More").
UNDER_WHITE = {'system_top_bar_bg'}
IDLE = {'off', 'common_btn_ok_2', 'chat_btn_select_0001', 'system_btn_select_0003', 'month_offers_select_0002',
        'system_btn_check_cube_0002', 'sub_register_checkbox_0', 'game_loading_bulletin_uncheck', 'sticker_page_box_0001',
        'chat_sticker_page_0001', 'vip_rule_02', 'vip_record_02', 'vip_requirement_02', 'chat_icon_voice_normal',
        'chat_input_btn_voice', 'system_btn_gray_0001'}

# LabelAtlasText atlases: first char, cell width and height, narrow glyphs and their width, as the caller
# passes them: a dimen's name (px at each density: one file per density bucket; a dimen in px, the 720 px design's
# as LabelAtlasText scales the cut text by ScreenScale, is the same px in each) or px (one file). Cell i
# holds chr(first + i), up to 'Z'. LabelAtlasText decodes the atlas unscaled, so its cells are px.
ATLASES = {
    'battle_number_rank_time': ('/', 'new_battle_hall_game_time_info_width', 'new_battle_hall_game_time_info_height', '/',
                                'new_battle_hall_game_time_info_sign_width'),
    'chat_float_coundown_number': ('0', 'chat_voice_countdown_number_width', 'chat_voice_countdown_number_height', '', 0),
    'download_number': ('0', 'game_menu_download_number_width', 'game_menu_download_number_height', '',
                        'ngame_menu_download_number_sign_width'),
    'fish_lobby_bonus_num': (',', 12, 15, ',', 10), 'fish_lobby_countdown_num': ('0', 12, 16, '', 12),
    'maintenance_time_number': ('0', 'maintain_number_width', 'maintain_number_height', '', 0),
    'menu_fishkingjp_num': ('.', 'game_icon_jp_width', 'game_icon_jp_height', '.', 'game_icon_jp_sign_width'),
    'new_battle_hall_number_blind': ('.', 'new_battle_hall_blinds_info_width', 'new_battle_hall_blinds_info_height', '.',
                                     'new_battle_hall_blinds_info_sign_width'),
    'new_battle_hall_number_people': ('0', 'new_battle_hall_people_info_width', 'new_battle_hall_people_info_height', '', 0),
    'number_charge_superbull': ('.', 'new_battle_hall_super_bull_info_width', 'new_battle_hall_super_bull_info_height', '.',
                                'new_battle_hall_super_bull_info_sign_width'),
    'op_serial_number_ad_point': (',', 'op_serial_number_ad_width', 'op_serial_number_ad_height', ',', 'op_serial_number_ad_sign_width'),
    'top_lobbyjp_num_jp1': (',', 'game_menu_jp01_number_width', 'game_menu_jp01_number_height', ',.', 'ngame_menu_jp01_number_sign_width'),
    'top_lobbyjp_num_jp2': (',', 'game_menu_jp_number_width', 'game_menu_jp_number_height', ',.', 'ngame_menu_jp_number_sign_width'),
}
# Pictures that ViewScaler sizes from their own size: in the 720 px design's px, in drawable-nodpi.
DESIGN_PX = {'common_tool_bar_icon_bonuses': 144, 'lobby_btn_store': 64, 'chat_input_btn_sound': 64, 'chat_input_btn_keyboard': 64,
             'real_channel_arrow_down': 48, 'real_channel_arrow_up': 48}
# The density buckets a phone has (drawable/ is mdpi, 1.0).
DENSITIES = {'': 1.0, '-hdpi': 1.5, '-xhdpi': 2.0, '-xxhdpi': 3.0, '-xxxhdpi': 4.0}

COLOURS = {'red': 0.0, 'orange': 0.08, 'yell': 0.14, 'gold': 0.12, 'green': 0.33, 'blue': 0.6, 'purple': 0.78}
CLEAR = (0, 0, 0, 0)


def png(path, w, h, rgba_at):
    rows = b''.join(b'\0' + b''.join(bytes(rgba_at(x, y)) for x in range(w)) for y in range(h))
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def rgb(h, s, l):
    return tuple(round(255 * c) for c in colorsys.hls_to_rgb(h, l, s)) + (255,)


def colour(name):
    """Hue from a colour word or a hash of the name without its state; the state sets the shade."""
    base = re.sub(r'_(click|unclick|check|uncheck|on|off|normal|pressed|\d\d+|[01])$', '', name)
    d = hashlib.md5(base.encode()).digest()
    h, s = d[0] / 255, 0.55
    for word, hue in COLOURS.items():
        if word in name:
            h = hue
    style = re.match(r'(style_|outside_menu_|game_type_selected_).*_([0-5])$', name)
    if style:
        h = int(style.group(2)) / 6.0   # one hue per lobby style
    if name in GAME_ICONS:
        h = GAME_ICONS[name][1]
    if name.startswith('chat_text_bubble_'):
        h = {'g': 0.33, 'o': 0.08}.get(name[-1], h)
    if 'black' in name or 'gray' in name or 'none' in name:
        s = 0.0
    if 'first' in name or name.endswith('no1'):
        h = 0.12   # medals: gold, silver, bronze
    if 'silver' in name or 'second' in name or name.endswith('no2'):
        h, s = 0.6, 0.1
    if 'third' in name or name.endswith('no3'):
        h = 0.07
    if 'white' in name or name == 'chat_text_bubble_w':
        return (250, 250, 250, 255)
    if name in UNDER_WHITE:
        return rgb(h, 0.6, 0.35)   # the code sets white words on these: keep them dark
    if name in ACTIVE or re.search(r'(^|_)(click|pressed)(_\d)?$', name):
        return rgb(h, 0.7, 0.35)
    if name in IDLE or re.search(r'(^|_)(unclick|normal)(_\d)?$', name):
        return rgb(h, 0.35, 0.85)
    if re.search(r'selected|magic', name):
        return rgb(h, 0.6, 0.5)
    if name.startswith('common_btn_') or re.search(r'bg|background|banner|frame|box|bubble|input|lobby_bg|content|'
                                                     r'card|hight|teaching', name) or name.endswith('_line'):
        return rgb(h, s, 0.85)   # text sits on these: keep them pale
    return rgb(h, s, 0.55)


def ink(fill):
    lum = (0.3 * fill[0] + 0.59 * fill[1] + 0.11 * fill[2]) / 255
    return (33, 33, 33, 255) if lum > 0.55 else (255, 255, 255, 255)


def text_pixels(word, scale, x0, y0):
    """Set of pixels of word at the given scale, top-left at (x0, y0)."""
    on = set()
    for i, ch in enumerate(word):
        for row, bits in enumerate(FONT.get(ch, FONT['?'])):
            for col in range(5):
                if bits & (16 >> col):
                    for dy in range(scale):
                        for dx in range(scale):
                            on.add((x0 + (i * 6 + col) * scale + dx, y0 + row * scale + dy))
    return on


def px(size, density):
    """A dimen's px at the density as the caller's (int) getDimension gives it; a number is px already."""
    if isinstance(size, int):
        return size
    dp = re.search(r'<dimen name="%s">([\d.]+)(dp|px)<' % size, open(RES + '/values/dimens.xml', encoding='utf-8').read())
    return int(float(dp.group(1)) * (density if dp.group(2) == 'dp' else 1))


def atlas(name, first, cw, ch, narrow, nw, density=1.0):
    cw, ch, nw = px(cw, density), px(ch, density), px(nw, density)
    glyphs = [chr(c) for c in range(ord(first), ord('Z') + 1)]
    on = set()
    for i, g in enumerate(glyphs):
        width = nw if g in narrow else cw
        scale = max(1, min((width - 2) // 5, (ch - 2) // 7))
        on |= text_pixels(g, scale, i * cw + (width - 5 * scale) // 2, (ch - 7 * scale) // 2)
    c = (33, 33, 33, 255)
    return len(glyphs) * cw, ch, lambda x, y: c if (x, y) in on else CLEAR


def shape(name):
    if name in ATLASES:
        return atlas(name, *ATLASES[name])
    word = WORDS.get(name, WORDS.get(re.sub(r'_(normal|pressed)$', '', name), ''))
    oval = not name.startswith('menu_icon') and re.search(r'icon|avatar|^ic_|_src$|^vip_\d|^member_vip_|memberinfo|float_(tick|release)|rank_info|'
                     r'btn_close|btn_cancel|friend_(add|delete)|group_chat|sticker_page_\d', name)
    w, h = (48, 48) if oval else (96, 48)
    if re.search(r'(^|_)line($|_)', name):
        w, h = 96, 2
    elif re.search(r'bg|background|banner|teach|content|lobby_bg|bind_teaching', name):
        w, h = 160, 96
    elif name.endswith('_h2'):
        w, h = 192, 96
    elif name.endswith('_v2'):
        w, h = 96, 192
    elif name.startswith('menu_icon_img'):
        w, h = 96, 96
    elif name == 'vip_level_hight':   # marks the member's card in a row of the vip_N cards: as wide as one
        w = 48
    if name in DESIGN_PX:
        w = h = DESIGN_PX[name]
    if word:
        scale = 2 if len(word) * 12 <= (w if oval else 160) - 8 else 1
        if not oval:
            w = max(w, len(word) * 6 * scale + 12)
        elif len(word) * 12 > w - 8:
            scale = 1
    fill = colour(name)
    if name.startswith('common_dialog_text_'):   # the word alone: it is drawn on a button background
        fill, pen = CLEAR, (33, 33, 33, 255)
    else:
        pen = ink(fill)
    on = set()
    if word:
        tw, th = len(word) * 6 * scale - scale, 7 * scale
        # a game's name at the foot of its picture: the cell's download button covers the middle
        on = text_pixels(word, scale, (w - tw) // 2, h - th - 8 if name in GAME_ICONS else (h - th) // 2)
    r = min(w, h) / 2.0
    def at(x, y):
        if oval and (x - w / 2 + 0.5) ** 2 + (y - h / 2 + 0.5) ** 2 > r * r:
            return CLEAR
        return pen if (x, y) in on else fill
    return w, h, at


def lottie(name):
    """The plainest Lottie animation of the picture shape(name) draws: one still frame, its solid shape in its colour
    and its word's pixels (rectangles, one a run of a row) over it."""
    w, h, at = shape(name)
    def rect(x, y, rw, rh):
        return {'ty': 'rc', 'd': 1, 'p': {'a': 0, 'k': [x + rw / 2, y + rh / 2]}, 's': {'a': 0, 'k': [rw, rh]},
                'r': {'a': 0, 'k': 0}}
    def group(items, fill):
        return {'ty': 'gr', 'it': items + [
            {'ty': 'fl', 'c': {'a': 0, 'k': [c / 255 for c in fill[:3]] + [1]}, 'o': {'a': 0, 'k': 100}, 'r': 1},
            {'ty': 'tr', 'p': {'a': 0, 'k': [0, 0]}, 'a': {'a': 0, 'k': [0, 0]}, 's': {'a': 0, 'k': [100, 100]},
             'r': {'a': 0, 'k': 0}, 'o': {'a': 0, 'k': 100}}]}
    fill = colour(name)
    runs = []
    for y in range(h):
        x = 0
        while x < w:
            if at(x, y) != fill:
                end = x
                while end < w and at(end, y) != fill:
                    end += 1
                runs.append(rect(x, y, end - x, 1))
                x = end
            x += 1
    shapes = ([group(runs, ink(fill))] if runs else []) + [group([rect(0, 0, w, h)], fill)]   # the first is drawn on top
    still = {'a': 0, 'k': 0}
    layer = {'ddd': 0, 'ind': 1, 'ty': 4, 'nm': name, 'sr': 1, 'ao': 0, 'ip': 0, 'op': 1, 'st': 0, 'bm': 0,
             'ks': {'o': {'a': 0, 'k': 100}, 'r': still, 'p': {'a': 0, 'k': [0, 0, 0]}, 'a': {'a': 0, 'k': [0, 0, 0]},
                    's': {'a': 0, 'k': [100, 100, 100]}}, 'shapes': shapes}
    return {'v': '5.5.2', 'fr': 1, 'ip': 0, 'op': 1, 'w': w, 'h': h, 'nm': name, 'ddd': 0, 'assets': [], 'layers': [layer]}


if __name__ == '__main__':
    names, raws = set(), set()
    for path in glob.glob(SRC + '/**/*.*', recursive=True):
        text = open(path, encoding='utf-8', errors='replace').read()
        names.update(re.findall(r'(?<![\w.])R\.drawable\.(\w+)', text))
        raws.update(re.findall(r'(?<![\w.])R\.raw\.(\w+)', text))   # Lottie animations (LottieCompositionFactory.fromRawRes)
    for name in sorted(raws):
        if not glob.glob(RES + '/raw/' + name + '.*'):
            os.makedirs(RES + '/raw', exist_ok=True)
            with open(RES + '/raw/' + name + '.json', 'w') as f:
                json.dump(lottie(name), f, separators=(',', ':'))
            print('wrote', name)
    for path in glob.glob(RES + '/*/*.xml'):
        names.update(re.findall(r'@drawable/(\w+)', open(path, encoding='utf-8').read()))
    os.makedirs(RES + '/drawable', exist_ok=True)
    for name in sorted(names):
        if glob.glob(RES + '/drawable*/' + name + '.*'):
            continue
        folder = RES + ('/drawable-nodpi/' if name in DESIGN_PX else '/drawable/')
        os.makedirs(folder, exist_ok=True)
        png(folder + name + '.png', *shape(name))
        print('wrote', name)
    for name, (first, cw, ch, narrow, nw) in ATLASES.items():   # the atlases cut in dimens' px: one file a density
        for bucket, density in DENSITIES.items():
            path = RES + '/drawable' + bucket + '/' + name + '.png'
            if isinstance(cw, str) and not os.path.exists(path):
                os.makedirs(os.path.dirname(path), exist_ok=True)
                png(path, *atlas(name, first, cw, ch, narrow, nw, density))
                print('wrote', path)
